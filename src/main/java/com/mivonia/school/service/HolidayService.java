/*
 * Carries out the holiday operations. Each method casts the Spring Security principal to AuthDto
 * and runs a read or write permission check for the school before it uses the repository. Mapper
 * converts between entities and DTOs in both directions.
 */
package com.mivonia.school.service;

import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.HolidayDto;
import com.mivonia.school.persistence.Holiday;
import com.mivonia.school.persistence.embedded.HolidayId;
import com.mivonia.school.repository.HolidayRepository;
import com.mivonia.school.utils.AuthorizationUtils;
import com.mivonia.school.utils.Mapper;

import java.time.LocalDate;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class HolidayService {

    @Autowired
    private HolidayRepository holidayRepository;

    public HolidayDto saveHoliday(HolidayDto dto){

        AuthDto user= (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        // The check uses the school id from the request body and runs before the mapping and the
        // save, so a check that throws stops the write.
        AuthorizationUtils.checkHolidayWrite(user,dto.getSchoolId());
        Holiday holiday= Mapper.mapDtoToHoliday(dto);
        // The entity that save returns is used; a row with the same school and date is overwritten
        // rather than duplicated.
        holiday= holidayRepository.save(holiday);
        return Mapper.mapHolidayToDto(holiday);
    }

    public List<HolidayDto> getSchoolHolidays(long schoolId){
        AuthDto user= (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        AuthorizationUtils.checkHolidayRead(user,schoolId);
        List<Holiday> holidays= holidayRepository.getAllSchoolHolidays(schoolId);

        // An empty result gives an empty list, and toList returns an unmodifiable list.
        return holidays.stream().map(Mapper::mapHolidayToDto).toList();
    }

    public void deleteHoliday(long schoolId,LocalDate date){
        AuthDto user= (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        AuthorizationUtils.checkHolidayWrite(user,schoolId);
        // The key is rebuilt from the school and the date, so exactly one holiday row is targeted.
        HolidayId id= new HolidayId(schoolId,date);
        holidayRepository.deleteById(id);

    }


}
