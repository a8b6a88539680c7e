/*
 * Robolectric tests for PosixZoneTable lookups after populate() and for SsidUtil.areSsidsEqual.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.telleria.circlehome.R;

import app.wifi.SsidUtil;

/** The zone table that gives the device its time zone, and the SSID match that pairing rests on. */
@RunWith(RobolectricTestRunner.class)
public class PosixZoneTableTest {

	@Test
	public void zoneIdsMapToPosixRulesWithSpacesOrUnderscores() {
		// The table is populated before any posixFor lookup below.
		PosixZoneTable.populate();
		// Checks that app resources load under Robolectric.
		assertEquals("Circle Home", RuntimeEnvironment.getApplication().getString(R.string.app_name));
		assertEquals("EAT-3", PosixZoneTable.posixFor("Africa/Addis_Ababa"));
		// A space in place of the underscore gives the same rule.
		assertEquals("EAT-3", PosixZoneTable.posixFor("Africa/Addis Ababa"));
		assertEquals("CET-1CEST,M3.5.0,M10.5.0/3", PosixZoneTable.posixFor("Europe/Paris"));
		// An unknown zone id still yields this rule, so the lookup does not return null for it.
		assertEquals("PST8PDT,M3.2.0,M11.1.0", PosixZoneTable.posixFor("Mars/Olympus"));
	}

	@Test
	public void ssidsMatchQuotedOrNotButNeverBlank() {
		assertTrue(SsidUtil.areSsidsEqual("\"Home\"", "Home"));
		assertTrue(SsidUtil.areSsidsEqual("Home", "\"Home\""));
		assertFalse(SsidUtil.areSsidsEqual("Home", "Guest"));
		// Two identical blank SSIDs still do not match.
		assertFalse(SsidUtil.areSsidsEqual(" ", " "));
		assertFalse(SsidUtil.areSsidsEqual(null, "Home"));
	}
}
