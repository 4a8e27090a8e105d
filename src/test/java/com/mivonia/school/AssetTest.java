/*
 * Drives the asset endpoints of one school over HTTP, as its admin. The first test builds two
 * categories and three assets, then renames a category, changes an asset's types, deletes one
 * asset and one category, and checks the grouped listing after each stage. The second test shows
 * that an admin of a different school is refused a write, and that the refused write leaves no
 * category behind. Each test makes its own schools with unique names, so the tests can share one
 * database.
 */
package com.mivonia.school;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class AssetTest extends ApiTestBase {

	/**
	 * Sends a request under /api/v1/assets/ and fails the test right there unless the status is
	 * 2xx, so a later assertion never runs on an error body; a null body is sent without a JSON
	 * content type.
	 */
	private Map<String, Object> send(HttpMethod method, String path, String token, Map<String, Object> body) {
		ResponseEntity<Map> response = call(method, "/api/v1/assets/" + path, token, body, Map.class);
		assertThat(response.getStatusCode().is2xxSuccessful()).isTrue();
		return response.getBody();
	}

	@Test
	void adminKeepsCategoriesWithTheirAssets() {
		Map<?, ?> school = createSchool(superAdminToken(), "Ada", "Asset");
		String admin = adminToken(school);
		Object schoolId = school.get("id");
		Map<String, Object> furniture = send(HttpMethod.POST, "category", admin,
				Map.of("schoolId", schoolId, "categoryName", "Furniture"));
		assertThat(furniture).containsEntry("schoolId", schoolId).containsEntry("categoryName", "Furniture");
		Object furnitureId = furniture.get("categoryId");
		Object sportsId = send(HttpMethod.POST, "category", admin, Map.of("schoolId", schoolId, "categoryName",
				"Sport")).get("categoryId");

		// The types list is stored with the asset and comes back unchanged in the grouped listing
		// below.
		Map<String, Object> desk = send(HttpMethod.POST, "asset", admin, Map.of("schoolId", schoolId, "categoryId",
				furnitureId, "assetName", "Desk", "types", List.of("Wood", "Steel")));
		// An asset has no school of its own: the answer names none (it once gave the asset id).
		assertThat(desk).containsEntry("schoolId", null).containsEntry("categoryId", furnitureId)
				.containsEntry("assetName", "Desk");
		Object deskId = desk.get("assetId");
		Object chairId = send(HttpMethod.POST, "asset", admin, Map.of("schoolId", schoolId, "categoryId",
				furnitureId, "assetName", "Chair", "types", List.of("Plastic"))).get("assetId");
		Object batId = send(HttpMethod.POST, "asset", admin, Map.of("schoolId", schoolId, "categoryId", sportsId,
				"assetName", "Bat", "types", List.of("Willow"))).get("assetId");

		// The rename from "Sport" to "Sports" is checked only through the listing, which must show
		// the new name.
		send(HttpMethod.PUT, "category", admin, Map.of("schoolId", schoolId, "categoryId", sportsId,
				"categoryName", "Sports"));
		// An update names the asset by assetId and replaces its whole types list: the listing must
		// then show exactly Wood, Steel and Glass for the desk.
		Map<String, Object> updated = send(HttpMethod.PUT, "asset", admin, Map.of("schoolId", schoolId, "categoryId",
				furnitureId, "assetId", deskId, "assetName", "Desk", "types", List.of("Wood", "Steel", "Glass")));
		assertThat(updated).containsEntry("schoolId", null).containsEntry("assetId", deskId);
		// The listing is keyed by the school id in the path and answers its categories under
		// "schoolAssets", each holding its own "assets".
		List<Map<String, Object>> categories = (List<Map<String, Object>>) send(HttpMethod.GET, schoolId.toString(),
				admin, null).get("schoolAssets");
		assertThat(categories).extracting(c -> c.get("categoryName")).containsExactlyInAnyOrder("Furniture",
				"Sports");
		assertThat(categories).filteredOn(c -> c.get("categoryId").equals(furnitureId)).singleElement()
				.satisfies(c -> assertThat((List<Map<String, Object>>) c.get("assets"))
						.extracting(a -> a.get("assetName"), a -> a.get("types"))
						.containsExactlyInAnyOrder(org.assertj.core.groups.Tuple.tuple("Desk",
								List.of("Wood", "Steel", "Glass")), org.assertj.core.groups.Tuple.tuple("Chair",
										List.of("Plastic"))));

		// These deletes go through call, not send, so their status is not asserted; the listing
		// that follows is what shows they took effect.
		call(HttpMethod.DELETE, "/api/v1/assets/asset/" + chairId + "?schoolId=" + schoolId, admin, null, Void.class);
		call(HttpMethod.DELETE, "/api/v1/assets/category/" + sportsId + "?schoolId=" + schoolId, admin, null,
				Void.class);
		categories = (List<Map<String, Object>>) send(HttpMethod.GET, schoolId.toString(), admin, null)
				.get("schoolAssets");
		// After the deletes only Furniture remains, and it holds only the desk.
		assertThat(categories).singleElement().satisfies(c -> assertThat((List<Map<String, Object>>) c.get("assets"))
				.extracting(a -> a.get("assetId")).containsExactly(deskId));
		// The bat was in the deleted Sports category, so no asset_types row may remain under its
		// id once the category is gone.
		assertThat(jdbc.queryForObject("SELECT count(*) FROM commonschooladm.asset_types WHERE id = ?", Long.class,
				batId)).isZero();
	}

	@Test
	void adminOfAnotherSchoolCannotWriteAssets() {
		Map<?, ?> school = createSchool(superAdminToken(), "Ida", "Asset");
		// Each createSchool gets its own super admin token; "Oda" signs in as an admin of the
		// second school only.
		String otherAdmin = adminToken(createSchool(superAdminToken(), "Oda", "Asset"));
		ResponseEntity<String> refused = call(HttpMethod.POST, "/api/v1/assets/category", otherAdmin,
				Map.of("schoolId", school.get("id"), "categoryName", "Lab"), String.class);
		assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		// The refused POST must not have written anything: the first school's own admin still sees
		// an empty list.
		assertThat(call(HttpMethod.GET, "/api/v1/assets/" + school.get("id"), adminToken(school), null, Map.class)
				.getBody().get("schoolAssets")).asList().isEmpty();
	}
}
