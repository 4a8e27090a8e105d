/*
 * Key of UserConfiguration, with the same username, module and academic year parts as
 * AccessControlId: one row per user, module and year.
 */
package com.mivonia.school.persistence.embedded;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.Data;

@Embeddable
@Data
public class UserConfigurationId implements Serializable {

    @Column(name = "username")
    private String username;

    @Column(name = "module_name")
    private String moduleName;

    @Column(name = "academic_year")
    private String academicYear;
}
