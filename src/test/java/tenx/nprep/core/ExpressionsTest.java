/*
 * Checks the expression engine with the function and operator maps IfStep uses. Each helper builds
 * a fresh Expression with an empty state map, evaluates one string, and returns either the raw
 * value or its text. The tests cover precedence, comparison per datatype, error cases, and the
 * tolerance in CdtNumber comparisons.
 */
package tenx.nprep.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import tenx.common.BaseRuntimeState;
import tenx.common.StateNotFoundException;
import tenx.common.expressions.Expression;
import tenx.nprep.core.cdt.CdtNumber;
import tenx.nprep.core.expressions.XpnNprepMaps;

/** The expression engine's rules, with the maps IfStep uses. */
class ExpressionsTest {
	/**
	 * The state map is empty, so functions that look up a state throw StateNotFoundException.
	 */
	private static Object eval(String expression) throws Exception {
		return new Expression(new HashMap<String, BaseRuntimeState>(), XpnNprepMaps.NPREP_DEFAULT_XFN_MAP,
				XpnNprepMaps.NPREP_DEFAULT_XOP_MAP, TestSupport.APP).evaluate(expression).getValue();
	}

	/**
	 * Returns the result's toString; for example, "2 + 3 * 4" gives "14".
	 */
	private static String text(String expression) throws Exception {
		return new Expression(new HashMap<String, BaseRuntimeState>(), XpnNprepMaps.NPREP_DEFAULT_XFN_MAP,
				XpnNprepMaps.NPREP_DEFAULT_XOP_MAP, TestSupport.APP).evaluate(expression).toString();
	}

	@Test
	void precedenceAndOperatorMatching() throws Exception {
		assertEquals("14", text("2 + 3 * 4"));
		assertEquals("20", text("(2 + 3) * 4"));
		// Left associative: (10 - 4) - 3 is 3, not 10 - (4 - 3), which is 9.
		assertEquals("3", text("10 - 4 - 3"));
		assertEquals("-6", text("-2 * 3"));
		assertEquals("1", text("7 % 3"));
		// "!=" is not "!" followed by "=", ">=" not ">" then "=".
		assertEquals(true, eval("3 != 4 && 5 >= 5 && 4 <= 5 && !(3 > 4)"));
		// && binds tighter than ||: (true && false) || true gives true.
		assertEquals(true, eval("1 + 2 == 3 && 2 > 3 || 1 < 2"));
		// ! applies to true alone, giving false || false.
		assertEquals(false, eval("!true || false"));
	}

	@Test
	void eachDatatypeCompares() throws Exception {
		// numbers by value, whatever their Java type
		assertEquals(true, eval("7 / 2 == 3.5 && 6 / 3 == 2 && 2.5 > 2"));
		// strings
		assertEquals(true, eval("\"abc\" < \"abd\" && \"report.csv\" =@ \".csv\" && \"a\" + 1 == \"a1\""));
		// booleans only by equality
		assertEquals(true, eval("true == !false"));
		// Booleans support only equality, so ordering them throws.
		assertThrows(IllegalArgumentException.class, () -> eval("true > false"));
		// dates by instant; date - n days; the text form of a date
		assertEquals(true, eval("AsDate(\"2024-03-01\") - 1 == AsDate(\"2024-02-29\")"));
		// 05:30 in Asia/Kolkata (UTC+5:30) is 00:00 UTC, the same instant as AsDate's midnight
		// UTC.
		assertEquals(true, eval("AsDateTime(\"2024-03-01T05:30:00.000 Asia/Kolkata\") == AsDate(\"2024-03-01\")"));
		assertEquals("2024-03-01T00:00:00.000 UTC", text("AsDate(\"2024-03-01\")"));
		// 2024-03-01 is a Friday, which DayOfWeek returns as 5.
		assertEquals(5, ((Number) eval("DayOfWeek(AsDate(\"2024-03-01\"))")).intValue());
		// lists by their elements
		assertEquals(true, eval("ListContains(AsList(1, \"a\", 2), \"a\") && !ListContains(AsList(1, 2), \"1\")"));
		// values of two types do not compare
		assertThrows(IllegalArgumentException.class, () -> eval("\"5\" == 5"));
	}

	@Test
	void aWrongArgumentCountAnUnknownFunctionAndAMissingState() throws Exception {
		// The error message names the function that received the wrong argument count.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> eval("DayOfWeek()"));
		assertTrue(e.getMessage().contains("DayOfWeek"), e.getMessage());
		assertThrows(IllegalArgumentException.class, () -> eval("LksLastRun(\"a\")"));
		e = assertThrows(IllegalArgumentException.class, () -> eval("NoSuch(1) == 1"));
		assertTrue(e.getMessage().contains("Unknown function 'NoSuch'"), e.getMessage());
		// Lower-case now with no arguments is rejected as well.
		assertThrows(IllegalArgumentException.class, () -> eval("now()"));
		// A fresh random id matches no state.
		assertThrows(StateNotFoundException.class, () -> eval("StepSuccess(\"" + TestSupport.uuid() + "\")"));
		assertThrows(StateNotFoundException.class, () -> eval("Value(\"a\")"));
	}

	@Test
	void conditionNumbersAreGreaterOnlyBeyondTheTolerance() {
		for (String type : new String[] { "Float", "Double" }) {
			CdtNumber one = new CdtNumber(1.5, type);
			// 1.500005 lies within the tolerance, so it is not greater; 1.4 lies beyond it.
			assertFalse(one.GRT(new CdtNumber(1.5, type)) || one.GRT(new CdtNumber(1.500005, type)), type);
			assertTrue(one.GEQ(new CdtNumber(1.5, type)) && one.GRT(new CdtNumber(1.4, type)), type);
		}
	}
}
