/*
 * Tests IntField on its own: text that is out of range or not a number reverts to the last good
 * value, setValue and setRange clamp into the range, and a number model snaps values to its
 * entries.
 */
package alnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;

class IntFieldTest {

	@BeforeAll
	static void startToolkit() throws Exception {
		FxToolkit.registerPrimaryStage();
	}

	@Test
	void textOutOfRangeRevertsAndValuesAreClamped() {
		IntField field = new IntField(10, 60, 30);
		field.setText("75");
		assertEquals("30", field.getText());
		assertEquals(30, field.getValue());
		field.setText("45");
		assertEquals(45, field.getValue());
		field.setText("4x"); // pasted
		assertEquals("45", field.getText());

		field.setValue(99);
		assertEquals(60, field.getValue());
		assertEquals("60", field.getText());
		field.setRange(0, 20, 25);
		assertEquals(20, field.getValue());
	}

	@Test
	void aNumberModelSnapsToItsEntriesAndSteps() {
		IntField field = new IntField();
		field.setNumModel(new int[] {10, 20, 50});
		// 30 snaps up to 50, not to the nearer 20, and 5 snaps up to 10; stepping stops at the
		// first and last entries.
		field.setValue(30);
		assertEquals(50, field.getValue());
		field.setNextValue();
		assertEquals(50, field.getValue());
		field.setPreviousValue();
		assertEquals(20, field.getValue());
		field.setValue(5);
		assertEquals(10, field.getValue());
		field.setPreviousValue();
		assertEquals(10, field.getValue());
		field.setNextValue();
		assertEquals(20, field.getValue());
	}
}
