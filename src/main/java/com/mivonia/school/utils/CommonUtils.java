/*
 * Static helpers that turn dates and date-times to and from fixed text patterns, hash passwords
 * with BCrypt and pick a day's ordinal suffix; null or blank input yields null in every conversion
 * and in hashing.
 */
package com.mivonia.school.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.common.util.StringUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

public class CommonUtils {

    private static DateTimeFormatter queryDateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private static DateTimeFormatter queryDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * BCrypt salts each hash randomly, so encoding one password twice gives different strings;
     * check stored hashes with the encoder's matches, not by re-encoding.
     */
    private static PasswordEncoder passwordEncoder = new BCryptPasswordEncoder();
    public static ObjectMapper objectMapper = new ObjectMapper();


    public static String getStringDate(LocalDate date) {
        return date == null ? null : date.format(queryDateFormatter);
    }

    public static LocalDate getDateFromString(String date) {
        // Blank text gives null; text not exactly in yyyy-MM-dd shape makes parse throw
        // DateTimeParseException.
        return StringUtils.isBlank(date) ? null : LocalDate.parse(date, queryDateFormatter);
    }

    public static String getStringDate(LocalDateTime date) {
        return date == null ? null : date.format(queryDateTimeFormatter);
    }

    public static LocalDateTime getDateTimeFromString(String date) {
        return StringUtils.isBlank(date) ? null : LocalDateTime.parse(date, queryDateTimeFormatter);
    }

    public static String encryptPassword(String password) {
        return password == null ? null : passwordEncoder.encode(password);
    }

    /** The ordinal suffix of a day of the month: st, nd, rd or th (11th, 12th, 13th). */
    public static String getDaySuffix(int day) {
        // For 22, 22 % 10 is 2 and the day is not 12, giving nd; 12 fails that test and falls
        // through to th.
        return day % 10 == 1 && day != 11 ? "st" : day % 10 == 2 && day != 12 ? "nd" : day % 10 == 3 && day != 13 ? "rd" : "th";
    }
}
