/*
 * Tests SysMgr's static settings: property lookups with an empty or a given default, init keeping
 * properties set before it, the trailing separator of the temp path, and getRealPath, which
 * expands ${...} variables and resolves relative paths against homePath.
 */
package com.talvezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class SysMgrTest {
	/**
	 * homePath is static and shared between tests, so its value is saved here and restored after
	 * each test.
	 */
	private final String home = SysMgr.homePath;

	@After
	public void restoreHome() {
		SysMgr.homePath = home;
	}

	@Test
	public void absentPropertiesGiveEmptyOrDefaultAndSetOnesAreKeptByInit() {
		assertEquals("", SysMgr.getProperty("test.absent"));
		assertEquals("hg", SysMgr.getProperty("test.absent", "hg"));
		SysMgr.setProperty("test.key", "v");
		SysMgr.init(new java.util.Properties(), false);
		SysMgr.init();
		assertEquals("v", SysMgr.getProperty("test.key", "x"));
	}

	@Test
	public void tmpPathEndsWithSeparator() {
		assertTrue(SysMgr.getTmpPath().endsWith(File.separator));
	}

	@Test
	public void realPathExpandsVariablesAndResolvesAgainstHome() {
		SysMgr.homePath = "/srv/app/";
		SysMgr.setProperty("DBHOME", "/data/db/");
		assertEquals("/data/db/PUBLIC", SysMgr.getRealPath("${DBHOME}PUBLIC"));
		assertEquals("/srv/app/conf/a.xml", SysMgr.getRealPath("conf/a.xml"));
		// An unset variable expands to nothing, which leaves PUBLIC to be resolved against home.
		assertEquals("/srv/app/PUBLIC", SysMgr.getRealPath("${TEST_UNSET_VAR}PUBLIC"));
		assertEquals("http://h/a.xml", SysMgr.getRealPath("http://h/a.xml"));
		SysMgr.homePath = "/srv/app";
		// When home has no trailing separator, the platform separator is put between home and the
		// file name.
		assertEquals("/srv/app" + File.separator + "a.xml", SysMgr.getRealPath("a.xml"));
	}
}
