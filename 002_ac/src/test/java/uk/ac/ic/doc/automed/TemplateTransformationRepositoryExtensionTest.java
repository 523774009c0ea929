/*
 * Checks the four getters of TemplateTransformationRepositoryExtension against one row inserted
 * into comp_transformation_definition. The repository database is dropped and created again first.
 * Each getter reads one column of the row keyed by (7, 2), and a key with no row makes a getter
 * throw TemplateTransformationRepositoryException.
 */
package uk.ac.ic.doc.automed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

class TemplateTransformationRepositoryExtensionTest {

	@Test
	void gettersReturnTheColumnOfTheNamedRow() throws Exception {
		String uri = TemplateTransformationRepository.getDataSourceName();
		String[] args = {"", uri};
		// Dropping and recreating the database leaves the row inserted here as the only one in the
		// table.
		DSR.doDropdbCommand(args);
		DSR.doCreatedbCommand(args);
		// The six values are bound to the placeholders in order: 7 and 2 are the key the getters
		// are called with, and 11 to 14 are the values they should return.
		try (PreparedStatement st = DSR.prepare(uri, "insert into comp_transformation_definition values (?,?,?,?,?,?)",
				7, 2, 11, 12, 13, 14)) {
			st.executeUpdate();
		}
		assertEquals(11, TemplateTransformationRepositoryExtension.getCompositeTransformationDefinitionElementNR(7, 2));
		assertEquals(12, TemplateTransformationRepositoryExtension.getCompositeTransformationDefinitionType(7, 2));
		assertEquals(13, TemplateTransformationRepositoryExtension.getCompositeTransformationDefinitionTypeInstance(7, 2));
		assertEquals(14, TemplateTransformationRepositoryExtension.getCompositeTransformationDefinitionRefPos(7, 2));
		// No row has the key (7, 3).
		assertThrows(TemplateTransformationRepositoryException.class,
				() -> TemplateTransformationRepositoryExtension.getCompositeTransformationDefinitionType(7, 3));
	}
}
