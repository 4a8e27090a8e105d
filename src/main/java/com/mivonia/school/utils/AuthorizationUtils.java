/*
 * Permission guards for the school application's modules. Each public check takes the caller's
 * AuthDto and the target school, and for some checks a standard, section, user or item. It returns
 * true or throws AuthException, with a message naming the user and the target, so callers use it
 * as a guard rather than branching on false. Each check first lets a super_admin through, then
 * usually an admin whose own school id equals the target, then, per module, staff of that school
 * holding a scope map whose moduleName names the module, or the student or owner of the record.
 * Role matching goes through the four private predicates; scopes are lists of maps read by key.
 */
package com.mivonia.school.utils;

import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.exception.AuthException;
import com.mivonia.school.persistence.FavouriteModule;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds only static methods and no fields, so the checks need no setup or call order; none of them
 * modifies the AuthDto or its scope maps.
 */
public class AuthorizationUtils {


    /**
     * Admin details may be updated only by a super admin or by an admin whose school id equals
     * schoolId; staff and students of the same school are refused. user must be non-null, since
     * the first predicate already reads its role.
     */
    public static boolean checkUpdateAdmin(AuthDto user, Long schoolId) {
        if (checkSuperAdmin(user) || checkAdmin(user, schoolId)) {
            return true;
        }
        throw new AuthException("User id: " + user.getId() + " (" + user.getUsername() + ")" +
                " is not eligible for updating admin details");
    }

    /**
     * True only when the role is exactly "admin" (case-sensitive; a null role gives false because
     * the literal is the receiver) and the user's school id equals schoolId. The user's school id
     * is the receiver of equals, so it must be non-null when this runs; a null schoolId argument
     * simply makes the result false.
     */
    private static boolean checkAdmin(AuthDto user, Long schoolId) {
        return (("admin").equals(user.getRole())
                && (user.getSchoolId()).equals(schoolId));
    }

    /**
     * Same test as checkAdmin for the "staff" role; the primitive schoolId is boxed to Long before
     * equals, so a user school id of 5 matches a schoolId of 5 by value.
     */
    private static boolean checkStaff(AuthDto user, long schoolId) {
        return (("staff").equals(user.getRole())
                && (user.getSchoolId()).equals(schoolId));
    }

    /**
     * Same test for the "student" role; it confirms school membership only, so callers that limit
     * a student to their own record add an id, standard or section comparison.
     */
    private static boolean checkStudent(AuthDto user, long schoolId) {
        return (("student").equals(user.getRole())
                && (user.getSchoolId()).equals(schoolId));
    }

    /**
     * Has no school condition, so a super_admin passes every public check whatever school is
     * named; each check tests it first, and the short-circuit means the user's school id is not
     * read for them.
     */
    private static boolean checkSuperAdmin(AuthDto user) {
        return (("super_admin").equals(user.getRole()));
    }

    /**
     * Reading assets needs no particular role, only membership: any user whose school id equals
     * schoolId passes, students included.
     */
    public static boolean checkAssetRead(AuthDto user, Long schoolId) {
        if (checkSuperAdmin(user) || (user.getSchoolId()).equals(schoolId)) {
            return true;
        }
        throw new AuthException("User id: " + user.getId() + " (" + user.getUsername() + ") " +
                "is not eligible for reading assets for the school: " + schoolId);
    }

    /**
     * Writing assets is limited to super admins and the school's admins; no module scope gives
     * staff a path here.
     */
    public static boolean checkAssetWrite(AuthDto user, Long schoolId) {
        if (checkSuperAdmin(user) || checkAdmin(user, schoolId)) {
            return true;
        }
        throw new AuthException("User id: " + user.getId() + " (" + user.getUsername() + ") " +
                "is not eligible for writing assets for the school: " + schoolId);
    }

    /**
     * Unlike the other scope checks, this one reads scopes from the scopes argument rather than
     * user.getScopes(), so the caller decides which list is consulted; a null list leaves staff no
     * way through.
     */
    public static boolean checkAttendanceWrite(AuthDto user, long schoolId, List<HashMap<String, Object>> scopes, String standardId, String sectionId) {
        if (checkSuperAdmin(user) || checkAdmin(user, schoolId)) {
            return true;
        } else {
            // Only the first scope whose moduleName is ATTENDANCE is used; each scope examined
            // needs a non-null moduleName because it is the receiver of equals.
            HashMap<String, Object> attendanceScope = scopes == null ? null : scopes.stream()
                    .filter(scope -> scope.get("moduleName").equals("ATTENDANCE"))
                    .findFirst()
                    .orElse(null);
            // The list walk is reached only with both an ATTENDANCE scope and the staff role in
            // this school; anyone else gets the shorter message without standard and section.
            if (attendanceScope != null && checkStaff(user, schoolId)) {
                // The casts are unchecked: a value that is not a list of strings fails only when
                // an element is read, with ClassCastException.
                List<String> standardList = (List<String>) attendanceScope.get("standardList");
                List<String> sectionList = (List<String>) attendanceScope.get("sectionList");
                if (standardList != null && sectionList != null) {
                    // standardList and sectionList are parallel: index i grants one standard and
                    // section pair, and "*" at either position matches any value. With
                    // standardList ["3", "*"], sectionList ["A", "B"], standardId "5" and
                    // sectionId "B", pair 0 fails on the standard and pair 1 matches both, so the
                    // method returns true. sectionList must be at least as long as standardList,
                    // or get(i) throws IndexOutOfBoundsException.
                    for (int i = 0; i < standardList.size(); i++) {
                        if (("*".equals(standardList.get(i)) || standardId.equals(standardList.get(i)))
                                && ("*".equals(sectionList.get(i)) || sectionId.equals(sectionList.get(i)))) {
                            return true;
                        }
                    }
                }
                // A staff member with the scope but no matching pair, or with either list absent,
                // ends here.
                throw new AuthException("User id: " + user.getId() + " (" + user.getUsername() + ") " +
                        "is not eligible for updating attendance for the school: " + schoolId + " standardId: " + standardId +
                        " sectionId: " + sectionId);
            }
            throw new AuthException("User id: " + user.getId() + " (" + user.getUsername() + ") " +
                    "is not eligible for updating attendance for the school: " + schoolId);
        }
    }

    /**
     * Every staff member of the school may read attendance without any scope; a student may read
     * only when their own id equals studentId. The scopes, standardId and sectionId arguments feed
     * only the failure message.
     */
    public static boolean checkAttendanceRead(AuthDto user, long schoolId, List<HashMap<String, Object>> scopes, String standardId, String sectionId, Long studentId) {
        if (checkSuperAdmin(user) || checkAdmin(user, schoolId) || (checkStaff(user, schoolId))
                || (checkStudent(user, schoolId) && user.getId().equals(studentId))) {
            return true;
        }
        throw new AuthException("User id: " + user.getId() + " (" + user.getUsername() + ") " +
                "is not eligible to read attendance for the school: " + schoolId +
                " standardId: " + standardId + " sectionId: " + sectionId);
    }



    /**
     * standardId is used only in the message: any member of the school may read any standard's
     * documents.
     */
    public static boolean checkStandardDocumentRead(AuthDto user, long schoolId, Long standardId) {
        if (checkSuperAdmin(user) || (user.getSchoolId()).equals(schoolId)) {
            return true;
        }
        throw new AuthException("User id: " + user.getId() + " (" + user.getUsername() + ") " +
                "is not eligible to read document for the school: " + schoolId + " standardId: " + standardId);
    }

    /**
     * Personal documents need both the same school and the caller's id equal to userId, so even an
     * admin of that school is refused another user's documents.
     */
    public static boolean checkPersonalDocumentRead(AuthDto user, long schoolId, Long userId) {
        if (checkSuperAdmin(user) || ((user.getSchoolId()).equals(schoolId) && user.getId().equals(userId))) {
            return true;
        }
        throw new AuthException("User id: " + user.getId() + " (" + user.getUsername() + ") " +
                "is not eligible to read document for the school: " + schoolId + " userId: " + userId);
    }

    public static boolean checkSchoolDocumentRead(AuthDto user, long schoolId) {
        if (checkSuperAdmin(user) || (user.getSchoolId()).equals(schoolId)) {
            return true;
        }
        throw new AuthException("User id: " + user.getId() + " (" + user.getUsername() + ") " +
                "is not eligible to read document for the school: " + schoolId);
    }

    /**
     * Staff of the school need the first DOCUMENTS scope to list this standard or "*". Here the
     * literal is the receiver, so scopes without a moduleName are skipped rather than throwing.
     */
    public static boolean checkStandardDocumentWrite(AuthDto user, long schoolId, Long standardId) {
        if (checkSuperAdmin(user) || checkAdmin(user, schoolId)) {
            return true;
        } else if (checkStaff(user, schoolId) && user.getScopes() != null) {
            HashMap<String, Object> docScope = user.getScopes().stream()
                    .filter(scope -> "DOCUMENTS".equals(scope.get("moduleName")))
                    .findFirst()
                    .orElse(null);
            List<String> standardList = docScope == null ? null : (List<String>) docScope.get("standardList");
            if (standardList != null) {
                for (int i = 0; i < standardList.size(); i++) {
                    // The Long standardId is compared through its decimal text: standardId 7
                    // matches the entry "7" but not "07". standardId must be non-null once an
                    // entry other than "*" is compared.
                    if ("*".equals(standardList.get(i)) || standardId.toString().equals(standardList.get(i))) {
                        return true;
                    }
                }
            }
        }
        throw new AuthException("User id: " + user.getId() + " (" + user.getUsername() + ") " +
                "is not eligible to read document for the school: " + schoolId + " standardId: " + standardId);
    }

    /**
     * Same rule as checkPersonalDocumentRead: the caller must belong to the school and have the id
     * userId.
     */
    public static boolean checkPersonalDocumentWrite(AuthDto user, long schoolId, Long userId) {
        if (checkSuperAdmin(user) || ((user.getSchoolId()).equals(schoolId) && user.getId().equals(userId))) {
            return true;
        }
        throw new AuthException("User id: " + user.getId() + " (" + user.getUsername() + ") " +
                "is not eligible to read document for the school: " + schoolId + " userId: " + userId);
    }

    /**
     * For school-wide documents any DOCUMENTS scope is enough; its standardList is not read,
     * unlike in checkStandardDocumentWrite.
     */
    public static boolean checkSchoolDocumentWrite(AuthDto user, long schoolId) {
        if (checkSuperAdmin(user) || checkAdmin(user, schoolId)) {
            return true;
        } else if (checkStaff(user, schoolId) && user.getScopes() != null
                && user.getScopes().stream().anyMatch(scope -> "DOCUMENTS".equals(scope.get("moduleName")))) {
            return true;
        }
        throw new AuthException("User id: " + user.getId() + " (" + user.getUsername() + ") " +
                "is not eligible to read document for the school: " + schoolId);
    }

    /**
     * Staff pass when the first scope named EXAM_SCHEDULE exists; its other entries are not read.
     */
    public static boolean checkExamWrite(AuthDto user, long schoolId) {
        if (checkSuperAdmin(user) || checkAdmin(user, schoolId)) {
            return true;
        } else {
            if (checkStaff(user, schoolId) && user.getScopes() != null) {
                HashMap<String, Object> examScope = user.getScopes().stream()
                        .filter(scope -> "EXAM_SCHEDULE".equals(scope.get("moduleName")))
                        .findFirst()
                        .orElse(null);
                if (examScope != null) {
                    return true;
                }
            }
            throw new AuthException("User id: " + user.getId() + " (" + user.getUsername() + ") " +
                    "is not eligible to update exam for the school: " + schoolId);
        }
    }

    /**
     * All staff of the school may read. A student must also match the requested standard and
     * section, compared as text: a student with standard 4 and section 12 passes for standardId
     * "4" and sectionId "12". String.valueOf turns a null id into "null", which matches no numeric
     * string.
     */
    public static boolean checkExamRead(AuthDto user, Long schoolId, String standardId, String sectionId) {
        if (checkSuperAdmin(user) || checkAdmin(user, schoolId)
                || (checkStaff(user, schoolId))) {
            return true;
        } else if (checkStudent(user, schoolId) && (String.valueOf(user.getStandardId())).equals(standardId)
                && (String.valueOf(user.getSectionId())).equals(sectionId)) {
            return true;
        }


        throw new AuthException("User id: " + user.getId() + " (" + user.getUsername() + ") " +
                "is not eligible to read exam details for the school: " + schoolId);
    }

    /**
     * This overload has no class filter, so every student of the school may read, as may its
     * admins and staff.
     */
    public static boolean checkExamRead(AuthDto user, Long schoolId) {
        if (checkSuperAdmin(user) || checkAdmin(user, schoolId)
                || (checkStaff(user, schoolId))) {
            return true;
        } else if (checkStudent(user, schoolId)) {
            return true;
        }


        throw new AuthException("User id: " + user.getId() + " (" + user.getUsername() + ") " +
                "is not eligible to read exam details for the school: " + schoolId);
    }

    /**
     * Admins and staff of the school pass outright, and a student passes only for their own
     * studentId. Failing those, a member of the school passes when any scope is named FEES;
     * because moduleName is the receiver here, every scope checked must carry one.
     */
    public static boolean checkFeesRead(AuthDto user, Long studentId, Long schoolId) {
        if (checkSuperAdmin(user) || checkAdmin(user, schoolId)) {
            return true;
        } else if (checkStaff(user, schoolId) || (checkStudent(user, schoolId) && user.getId().equals(studentId))) {
            return true;
        }
        if (user.getSchoolId().equals(schoolId)) {
            if (user.getScopes() != null && user.getScopes().stream().anyMatch(scope -> scope.get("moduleName").equals("FEES"))) {
                return true;
            }
        }

        throw new AuthException("User id: " + user.getId() + " (" + user.getUsername() + ") " +
                "is not eligible to read fees details of the student: " + studentId
                + " schoolId: " + schoolId);
    }

    /**
     * Without a student id, a student passes only through a FEES scope; staff of the school pass
     * by role alone.
     */
    public static boolean checkFeesRead(AuthDto user, Long schoolId) {
        if (checkSuperAdmin(user) || checkAdmin(user, schoolId)) {
            return true;
        } else if (checkStaff(user, schoolId)) {
            return true;
        } else if (user.getSchoolId().equals(schoolId)) {
            if (user.getScopes() != null && user.getScopes().stream().anyMatch(scope -> scope.get("moduleName").equals("FEES"))) {
                return true;
            }
        }

        throw new AuthException("User id: " + user.getId() + " (" + user.getUsername() + ") " +
                "is not eligible to read fees details of schoolId" + schoolId);
    }

    /**
     * Unlike the read checks, staff gain write access only through a FEES scope. The role is not
     * tested on that branch, so any member of the school holding such a scope passes.
     */
    public static boolean checkFeesWrite(AuthDto user, Long schoolId) {
        if (checkSuperAdmin(user) || checkAdmin(user, schoolId)) {
            return true;
        } else if (user.getSchoolId().equals(schoolId)) {
            if (user.getScopes() != null && user.getScopes().stream().anyMatch(scope -> scope.get("moduleName").equals("FEES"))) {
                return true;
            }
        }

        throw new AuthException("User id: " + user.getId() + " (" + user.getUsername() + ") " +
                "is not eligible to write fees details of the schoolId: " + schoolId);
    }

    /**
     * Any member of the school may read its holidays.
     */
    public static boolean checkHolidayRead(AuthDto user, long schoolId) {
        if (checkSuperAdmin(user) || checkAdmin(user, schoolId)) {
            return true;
        } else if (user.getSchoolId().equals(schoolId)) {
            return true;
        }

        throw new AuthException("User id: " + user.getId() + " (" + user.getUsername() + ") " +
                "is not eligible to read holiday details of the schoolId: " + schoolId);
    }

    /**
     * Holiday writes are limited to super admins and the school's admins.
     */
    public static boolean checkHolidayWrite(AuthDto user, Long schoolId) {
        if (checkSuperAdmin(user) || checkAdmin(user, schoolId)) {
            return true;
        }

        throw new AuthException("User id: " + user.getId() + " (" + user.getUsername() + ") " +
                "is not eligible to write holiday details of the schoolId: " + schoolId);
    }

    /**
     * Staff read homework for any class; a student only for their own standard and section,
     * compared numerically.
     */
    public static boolean checkHomeworkRead(AuthDto user, Long schoolId, long standardId, long sectionId) {
        if (checkSuperAdmin(user) || checkAdmin(user, schoolId)) {
            return true;
        } else if (checkStaff(user, schoolId)) {
            return true;
        } else if (checkStudent(user, schoolId) && standardId == user.getStandardId() && sectionId == user.getSectionId()) {
            return true;
        }

        throw new AuthException("User id: " + user.getId() + " (" + user.getUsername() + ") " +
                "is not eligible to read homework details of the schoolId: "
                + schoolId + " standardId: " + standardId + " sectionId: " + sectionId);
    }

    /**
     * Staff need a HOMEWORK scope; standardId and sectionId appear only in the message, so the
     * scope is not narrowed to a class.
     */
    public static boolean checkHomeworkWrite(AuthDto user, Long schoolId, long standardId, long sectionId) {
        if (checkSuperAdmin(user) || checkAdmin(user, schoolId)) {
            return true;
        } else if (checkStaff(user, schoolId)
                && user.getScopes() != null && user.getScopes().stream().anyMatch(scope -> scope.get("moduleName").equals("HOMEWORK"))) {
            return true;
        }

        throw new AuthException("User id: " + user.getId() + " (" + user.getUsername() + ") " +
                "is not eligible to write homework details of the schoolId: "
                + schoolId + " standardId: " + standardId + " sectionId: " + sectionId);
    }

    /**
     * Same pattern as homework writes, with a PUBLIC_MODULE scope.
     */
    public static boolean checkPublicModuleWrite(AuthDto authDto, Long schoolId) {
        if (checkSuperAdmin(authDto) || checkAdmin(authDto, schoolId)) {
            return true;
        } else if (checkStaff(authDto, schoolId)
                && authDto.getScopes() != null && authDto.getScopes().stream().anyMatch(scope -> scope.get("moduleName").equals("PUBLIC_MODULE"))) {
            return true;
        }

        throw new AuthException("User id: " + authDto.getId() + " (" + authDto.getUsername() + ") " +
                "is not eligible to write public modules of the schoolId: " + schoolId);
    }

    /**
     * Same pattern with a CALENDAR scope.
     */
    public static boolean checkSchoolEventWrite(AuthDto authDto, Long schoolId) {
        if (checkSuperAdmin(authDto) || checkAdmin(authDto, schoolId)) {
            return true;
        } else if (checkStaff(authDto, schoolId)
                && authDto.getScopes() != null && authDto.getScopes().stream().anyMatch(scope -> scope.get("moduleName").equals("CALENDAR"))) {
            return true;
        }

        throw new AuthException("User id: " + authDto.getId() + " (" + authDto.getUsername() + ") " +
                "is not eligible to write school event of the schoolId: " + schoolId);
    }

    /**
     * Here schoolId is the receiver of equals, so it must be non-null, while a user with a null
     * school id simply fails the match.
     */
    public static boolean checkSchoolEventRead(AuthDto authDto, Long schoolId) {
        if (checkSuperAdmin(authDto) || (schoolId).equals(authDto.getSchoolId())) {
            return true;
        } else {
            throw new AuthException("User id: " + authDto.getId() + " (" + authDto.getUsername() + ") " +
                    "is not eligible to read school event of the schoolId: " + schoolId);
        }

    }

    /**
     * School creation names no school; only super_admin passes.
     */
    public static boolean checkSchoolCreate(AuthDto authDto) {
        if (checkSuperAdmin(authDto)) {
            return true;
        } else {
            throw new AuthException("User id: " + authDto.getId() + " (" + authDto.getUsername() + ") " +
                    "is not eligible to create school");
        }

    }

    /**
     * Academic year writes are limited to super admins and the school's admins.
     */
    public static boolean checkAcademicYearUpdate(AuthDto authDto, Long schoolId) {
        if (checkSuperAdmin(authDto) || checkAdmin(authDto, schoolId)) {
            return true;
        }
        throw new AuthException("User id: " + authDto.getId() + " (" + authDto.getUsername() + ") " +
                "is not eligible to write academic year of the schoolId: " + schoolId);
    }

    /**
     * Same rule as checkAcademicYearUpdate.
     */
    public static boolean checkSchoolUpdate(AuthDto authDto, Long schoolId) {
        if (checkSuperAdmin(authDto) || checkAdmin(authDto, schoolId)) {
            return true;
        }
        throw new AuthException("User id: " + authDto.getId() + " (" + authDto.getUsername() + ") " +
                "is not eligible to write academic year of the schoolId: " + schoolId);
    }

    /**
     * Staff pass with the first CLASS_SECTIONS scope; sectionId appears only in the failure
     * message.
     */
    public static boolean checkSectionWrite(AuthDto authDto, Long schoolId, Long sectionId) {
        if (checkSuperAdmin(authDto) || checkAdmin(authDto, schoolId)) {
            return true;
        } else {
            if (checkStaff(authDto, schoolId) && authDto.getScopes() != null) {
                HashMap<String, Object> sectionScope = authDto.getScopes() == null ? null : authDto.getScopes().stream()
                        .filter(scope -> scope.get("moduleName").equals("CLASS_SECTIONS"))
                        .findFirst()
                        .orElse(null);
                if (sectionScope != null) {
                    return true;
                }
            }
            throw new AuthException("User id: " + authDto.getId() + " (" + authDto.getUsername() + ") " +
                    "is not eligible to write section of the schoolId: " + schoolId + ", sectionId: " + sectionId);

        }
    }

    /**
     * Uses the same CLASS_SECTIONS scope as section writes; standardId appears only in the
     * message.
     */
    public static boolean checkStandardWrite(AuthDto authDto, Long schoolId, Long standardId) {
        if (checkSuperAdmin(authDto) || checkAdmin(authDto, schoolId)) {
            return true;
        } else {
            if (checkStaff(authDto, schoolId) && authDto.getScopes() != null) {
                HashMap<String, Object> sectionScope = authDto.getScopes() == null ? null : authDto.getScopes().stream()
                        .filter(scope -> scope.get("moduleName").equals("CLASS_SECTIONS"))
                        .findFirst()
                        .orElse(null);
                if (sectionScope != null) {
                    return true;
                }
            }
            throw new AuthException("User id: " + authDto.getId() + " (" + authDto.getUsername() + ") " +
                    "is not eligible to write section of the schoolId: " + schoolId + ", sectionId: " + standardId);

        }
    }

    /**
     * The linked pairs are maps keyed standardId and sectionId; standardId is matched with
     * Objects.equals, so a null on either side compares without throwing. Staff not linked to the
     * pair still pass with a CLASS_SECTIONS scope.
     */
    public static boolean checkStudentSectionWrite(AuthDto authDto, Long schoolId, long sectionId, Long standardId) {
        if (checkSuperAdmin(authDto) || checkAdmin(authDto, schoolId)) {
            return true;
        } else {
            // staff linked to this standard and section may add students to it
            if (checkStaff(authDto, schoolId) && CollectionUtils.isNotEmpty(authDto.getLinkedStandardSections()) &&
                    authDto.getLinkedStandardSections().stream().anyMatch(linkedStandardSection -> Objects.equals(standardId, linkedStandardSection.get("standardId")) && sectionId == linkedStandardSection.get("sectionId"))) {
                return true;
            }
            if (checkStaff(authDto, schoolId) && authDto.getScopes() != null) {
                HashMap<String, Object> sectionScope = authDto.getScopes() == null ? null : authDto.getScopes().stream()
                        .filter(scope -> scope.get("moduleName").equals("CLASS_SECTIONS"))
                        .findFirst()
                        .orElse(null);
                if (sectionScope != null) {
                    return true;
                }
            }
            throw new AuthException("User id: " + authDto.getId() + " (" + authDto.getUsername() + ") " +
                    "is not eligible to add student to the standard: " + standardId
                    + ", section: " + sectionId + " of the schoolId: " + schoolId);

        }
    }

    /**
     * Any member of the school may read its sections.
     */
    public static boolean checkSectionRead(AuthDto authDto, Long schoolId) {
        if (checkSuperAdmin(authDto) || (schoolId).equals(authDto.getSchoolId())) {
            return true;
        } else {
            throw new AuthException("User id: " + authDto.getId() + " (" + authDto.getUsername() + ") " +
                    "is not eligible to read sections of the schoolId: " + schoolId);
        }
    }

    /**
     * A member of the school may edit the record whose staffId equals their own id, whatever their
     * role. Other staff records need admin rights or a STAFF scope.
     */
    public static boolean checkStaffWrite(AuthDto authDto, Long schoolId, Long staffId) {
        if (checkSuperAdmin(authDto) || checkAdmin(authDto, schoolId)
                || ((authDto.getSchoolId()).equals(schoolId) && (authDto.getId()).equals(staffId))) {
            return true;
        } else if (checkStaff(authDto, schoolId) && authDto.getScopes() != null && authDto.getScopes().stream().anyMatch(scope -> scope.get("moduleName").equals("STAFF"))) {
            return true;
        } else {
            throw new AuthException("User id: " + authDto.getId() + " (" + authDto.getUsername() + ") " +
                    "is not eligible to write staff details of the schoolId: " + schoolId + ", staffId: " + staffId);
        }
    }

    /**
     * Any member of the school may read staff details.
     */
    public static boolean checkStaffRead(AuthDto authDto, Long schoolId) {
        if (checkSuperAdmin(authDto) || ((authDto.getSchoolId()).equals(schoolId))) {
            return true;
        } else {
            throw new AuthException("User id: " + authDto.getId() + " (" + authDto.getUsername() + ") " +
                    "is not eligible to read staff details of the schoolId: " + schoolId);
        }
    }

    /**
     * Staff of the school with a STUDENT scope may write any student. Otherwise the caller passes
     * only when their own id equals studentId.
     */
    public static boolean checkStudentWrite(AuthDto authDto, Long schoolId, Long studentId) {
        if (checkSuperAdmin(authDto) || checkAdmin(authDto, schoolId)) {
            return true;
        } else if (checkStaff(authDto, schoolId) && authDto.getScopes() != null && authDto.getScopes().stream().anyMatch(scope -> scope.get("moduleName").equals("STUDENT"))) {
            return true;
        } else {
            if (!(authDto.getId()).equals(studentId)) {
                throw new AuthException("User id: " + authDto.getId() + " (" + authDto.getUsername() + ") " +
                        "is not eligible to write student details of the schoolId: " + schoolId + ", studentId: " + studentId);
            }
            return true;
        }
    }

    /**
     * Any member of the school may read student details.
     */
    public static boolean checkStudentRead(AuthDto authDto, Long schoolId) {
        if (checkSuperAdmin(authDto) || ((authDto.getSchoolId()).equals(schoolId))) {
            return true;
        } else {
            throw new AuthException("User id: " + authDto.getId() + " (" + authDto.getUsername() + ") " +
                    "is not eligible to read student details of the schoolId: " + schoolId);
        }
    }

    /**
     * Any member of the school may read subjects.
     */
    public static boolean checkSubjectRead(AuthDto authDto, long schoolId) {
        if (checkSuperAdmin(authDto) || ((authDto.getSchoolId()).equals(schoolId))) {
            return true;
        } else {
            throw new AuthException("User id: " + authDto.getId() + " (" + authDto.getUsername() + ") " +
                    "is not eligible to read subject details of the schoolId: " + schoolId);
        }
    }

    /**
     * Staff pass with the first CLASS_SUBJECTS scope.
     */
    public static boolean checkSubjectWrite(AuthDto authDto, long schoolId) {
        if (checkSuperAdmin(authDto) || checkAdmin(authDto, schoolId)) {
            return true;
        } else {
            if (checkStaff(authDto, schoolId) && authDto.getScopes() != null) {
                HashMap<String, Object> subjectScope = authDto.getScopes() == null ? null : authDto.getScopes().stream()
                        .filter(scope -> scope.get("moduleName").equals("CLASS_SUBJECTS"))
                        .findFirst()
                        .orElse(null);
                if (subjectScope != null) {
                    return true;
                }
            }
            throw new AuthException("User id: " + authDto.getId() + " (" + authDto.getUsername() + ") " +
                    "is not eligible to write subject of the schoolId: " + schoolId);

        }
    }

    /**
     * Staff pass with the first CLASS_TIME_TABLE scope.
     */
    public static boolean checkTimetableWrite(AuthDto authDto, Long schoolId) {
        if (checkSuperAdmin(authDto) || checkAdmin(authDto, schoolId)) {
            return true;
        } else {
            if (checkStaff(authDto, schoolId) && authDto.getScopes() != null) {
                HashMap<String, Object> timetableScope = authDto.getScopes() == null ? null : authDto.getScopes().stream()
                        .filter(scope -> scope.get("moduleName").equals("CLASS_TIME_TABLE"))
                        .findFirst()
                        .orElse(null);
                if (timetableScope != null) {
                    return true;
                }
            }
            throw new AuthException("User id: " + authDto.getId() + " (" + authDto.getUsername() + ") " +
                    "is not eligible to write timetable of the schoolId: " + schoolId);

        }
    }

    /**
     * Any member of the school passes, whether through the admin test or the membership test.
     */
    public static boolean checkTimetableRead(AuthDto authDto, Long schoolId) {
        if (checkSuperAdmin(authDto) || checkAdmin(authDto, schoolId)) {
            return true;
        } else {
            if ((authDto.getSchoolId()).equals(schoolId)) {
                return true;
            }
            throw new AuthException("User id: " + authDto.getId() + " (" + authDto.getUsername() + ") " +
                    "is not eligible to read timetable of the schoolId: " + schoolId);

        }
    }

    /**
     * Any member of the school may read its vibes.
     */
    public static boolean checkVibeRead(AuthDto authDto, Long schoolId) {
        if (checkSuperAdmin(authDto) || ((authDto.getSchoolId()).equals(schoolId))) {
            return true;
        } else {
            throw new AuthException("User id: " + authDto.getId() + " (" + authDto.getUsername() + ") " +
                    "is not eligible to read Vibes of the schoolId: " + schoolId);
        }
    }

    /**
     * Besides admins, the caller passes when their username exactly equals the username argument.
     * That comparison does not involve schoolId, and vibeId appears only in the message. The
     * caller's username must be non-null, as it is the receiver.
     */
    public static boolean checkVibeWrite(AuthDto authDto, Long schoolId, String username, Long vibeId) {
        if (checkSuperAdmin(authDto) || checkAdmin(authDto, schoolId)) {
            return true;
        } else if ((authDto.getUsername()).equals(username)) {
            return true;
        } else {
            throw new AuthException("User id: " + authDto.getId() + " (" + authDto.getUsername() + ") " +
                    "is not eligible to write Vibes of the schoolId: " + schoolId + ", vibe id: " + vibeId);
        }
    }

    /**
     * A null username lets any member of the school write; a non-null username limits the write to
     * the user with that exact name. vibeId precedes schoolId here, the reverse of
     * checkVibeLikeWrite, and both are long, so swapped arguments still compile.
     */
    public static boolean checkVibeCommentWrite(AuthDto authDto, String username, long vibeId, long schoolId) {
        if (checkSuperAdmin(authDto) || checkAdmin(authDto, schoolId)) {
            return true;
        } else if (username == null && authDto.getSchoolId().equals(schoolId)) {
            return true;
        } else if (username != null && (authDto.getUsername()).equals(username)) {
            return true;
        } else {
            throw new AuthException("User id: " + authDto.getId() + " (" + authDto.getUsername() + ") " +
                    "is not eligible to write Vibes comments of the vibe id: " + vibeId);
        }
    }

    /**
     * Same rule as checkVibeCommentWrite, with schoolId before vibeId.
     */
    public static boolean checkVibeLikeWrite(AuthDto authDto, String username, long schoolId, long vibeId) {
        if (checkSuperAdmin(authDto) || checkAdmin(authDto, schoolId)) {
            return true;
        } else if (username == null && authDto.getSchoolId().equals(schoolId)) {
            return true;
        } else if (username != null && (authDto.getUsername()).equals(username)) {
            return true;
        } else {
            throw new AuthException("User id: " + authDto.getId() + " (" + authDto.getUsername() + ") " +
                    "is not eligible to write Vibes likes of the vibe id: " + vibeId);
        }
    }

    /**
     * Any member of the school may search; schoolId must be non-null because it is the receiver.
     */
    public static boolean checkGlobalSearch(AuthDto user, Long schoolId) {
        if (checkSuperAdmin(user) || (schoolId).equals(user.getSchoolId())) {
            return true;
        } else {
            throw new AuthException("User id: " + user.getId() + " (" + user.getUsername() + ") " +
                    "is not eligible to do global search");
        }
    }

    /**
     * Any member of the school may read favourite modules.
     */
    public static boolean checkFavModuleRead(AuthDto user, Long schoolId) {
        if (checkSuperAdmin(user) || (schoolId).equals(user.getSchoolId())) {
            return true;
        } else {
            throw new AuthException("User id: " + user.getId() + " (" + user.getUsername() + ") " +
                    "is not eligible to read favourite module of the school with id:" + schoolId);
        }
    }

    /**
     * Besides super admins, the caller must belong to schoolId and have the favourite module's
     * user id. favouriteModule must be non-null on that path, though it is not read for a
     * super_admin.
     */
    public static boolean checkFavModuleWrite(AuthDto user, Long schoolId, FavouriteModule favouriteModule) {
        if (checkSuperAdmin(user) || ((schoolId).equals(user.getSchoolId()) && (user.getId()).equals(favouriteModule.getUserId()))) {
            return true;
        } else {
            throw new AuthException("User id: " + user.getId() + " (" + user.getUsername() + ") " +
                    "is not eligible to read favourite module of the school with id:" + schoolId);
        }
    }

}
