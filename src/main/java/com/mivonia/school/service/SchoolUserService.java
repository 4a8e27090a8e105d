/*
 * Builds login usernames of the form "first.last@schoolId", both names lowercased. A numeric
 * counter is appended when the school already has usernames with that prefix and suffix.
 */
package com.mivonia.school.service;

import com.mivonia.school.persistence.SchoolUser;
import com.mivonia.school.repository.SchoolUserRepository;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SchoolUserService {

    @Autowired
    private SchoolUserRepository schoolUserRepo;

    /**
     * Needs non-null first and last names, since both are lowercased. For example, "Ana" "Ruiz" in
     * school 7 with two existing matches gives "ana.ruiz3@7", and with none gives "ana.ruiz@7".
     */
    public String generateUsername(String firstName, String middleName, String lastName, long schoolId) {
        StringBuilder username = new StringBuilder();
        username.append(firstName.toLowerCase()).append(".").append(lastName.toLowerCase());
        // The match uses only the start and end of the name. Any existing username that starts
        // with "ana.ruiz" and ends with "@7" counts toward the suffix number.
        List<SchoolUser> users = schoolUserRepo.findByUsernameStartingWithAndUsernameEndingWith(
                username.toString(), "@" + schoolId);
        if (CollectionUtils.isNotEmpty(users)) {
            username.append(users.size() + 1);
        }
        return username.append("@").append(schoolId).toString();
    }
}
