/*
 * Holds shared application constants: the upload directory name, a custom HTTP status, token kinds
 * and lifetimes, and string codes for roles, scopes, homework and access-request states, access
 * modules, document categories, and notification modules and types. The nested interfaces serve
 * only as namespaces, so their fields are implicitly public static final.
 */
package com.mivonia.school.utils;

public class Constants {

    /**
     * Name of the upload directory, given as a relative path without separators.
     */
    public static String Document_BASE_DIR = "uploads";

    /**
     * 220 lies in the 2xx success range but has no standard meaning, so clients must recognise it
     * to tell partial success from a plain 200.
     */
    public static int HTTP_PARTIAL_SUCCESS = 220;

    public enum Token {
        ACCESS_TOKEN, REFRESH_TOKEN
    }

    /**
     * Values are display strings; FUTURE holds spaces, so compare against the constant rather than
     * an identifier-like spelling.
     */
    public interface Homework {
        String ACTIVE = "active";
        String BLOCKED = "blocked";
        String FUTURE = "not yet scheduled";
        String EXPIRED = "expired";
        String PENDING = "pending";
        String NOTIFY_ALL = "all";
    }

    // Token lifetimes in milliseconds: 2 days and 7 days
    public static long ACCESS_TOKEN_EXPIRY_DURATION = 172800000L;
    public static long REFRESH_TOKEN_EXPIRY_DURATION = 604800000L;

    /**
     * Role values are lowercase, unlike the uppercase STUDENT and STAFF module codes, and string
     * comparisons are case sensitive.
     */
    public interface Roles {
        String SUPER_ADMIN = "super_admin";
        String ADMIN = "admin";
        String TEACHER = "teacher";
        String STUDENT = "student";
        String STAFF = "staff";
    }

    public interface Scopes {

        String ADMIN_READALL = "admin:readAll";

    }

    public interface PUBLIC_MODULE {
        String ABOUT = "ABOUT";

        String ACHIEVEMENT = "ACHIEVEMENT";

        String CONTACT_US = "CONTACT_US";

        String COURSE = "COURSE";

        String EVENT = "EVENT";

        String GALLERY = "GALLERY";
    }

    public interface ACCESS_REQUEST {
        String APPROVED = "APPROVED";

        String REJECTED = "REJECTED";

        String PENDING = "PENDING";

        /**
         * The value uses a space, not the underscore of the constant name.
         */
        String ON_HOLD = "ON HOLD";

        String CANCELLED = "CANCELLED";
    }

    public interface ACCESS_MODULES {

        String ATTENDANCE = "ATTENDANCE";

        String PROGRESS_CARD = "PROGRESS_CARD";

        String CLASS_TIME_TABLE = "CLASS_TIME_TABLE";

        String DOCUMENTS = "DOCUMENTS";

        String EXAM_SCHEDULE = "EXAM_SCHEDULE";

        String HOMEWORK = "HOMEWORK";

        String CLASS_SUBJECTS = "CLASS_SUBJECTS";

        String CLASS_SECTIONS = "CLASS_SECTIONS";

        String FEES = "FEES";

        String STUDENT = "STUDENT";

        String STAFF = "STAFF";

        String PUBLIC_MODULE = "PUBLIC_MODULE";

        String CALENDAR = "CALENDAR";
    }

    public interface DOCUMENT_CATEGORIES {
        /**
         * Values carry a _DOCUMENTS suffix the names lack, e.g. SCHOOL maps to SCHOOL_DOCUMENTS.
         */
        String SCHOOL = "SCHOOL_DOCUMENTS";

        String STANDARD = "STANDARD_DOCUMENTS";

        String PERSONAL = "PERSONAL_DOCUMENTS";
    }

    public interface NOTIFICATION_MODULES {
        String STAFF = "STAFF";
        String ATTENDANCE = "ATTENDANCE";
        String EXAM = "EXAM";
        String EXAM_RESULTS = "EXAM_RESULTS";
        String FEES = "FEES";
        String HOMEWORK = "HOMEWORK";
        String ACCESS_REQUEST = "ACCESS_REQUEST";
        String TIME_TABLE = "TIME_TABLE";

    }

    public interface NOTIFICATION_TYPES {
        /**
         * Each type joins an ADD_, UPDATE_ or RAISE_ prefix to a NOTIFICATION_MODULES name, e.g.
         * UPDATE_ACCESS_REQUEST for ACCESS_REQUEST.
         */
        String ADD_STAFF = "ADD_STAFF";

        String ADD_ATTENDANCE = "ADD_ATTENDANCE";
        String UPDATE_ATTENDANCE = "UPDATE_ATTENDANCE";
        String ADD_EXAM = "ADD_EXAM";
        String ADD_EXAM_RESULTS = "ADD_EXAM_RESULTS";
        String UPDATE_EXAM_RESULTS = "UPDATE_EXAM_RESULTS";
        String UPDATE_FEES = "UPDATE_FEES";
        String ADD_FEES = "ADD_FEES";
        String ADD_HOMEWORK = "ADD_HOMEWORK";
        String UPDATE_HOMEWORK = "UPDATE_HOMEWORK";
        String RAISE_ACCESS_REQUEST = "RAISE_ACCESS_REQUEST";
        String UPDATE_ACCESS_REQUEST = "UPDATE_ACCESS_REQUEST";
        String ADD_TIME_TABLE = "ADD_TIME_TABLE";
        String UPDATE_TIME_TABLE = "UPDATE_TIME_TABLE";

    }

}
