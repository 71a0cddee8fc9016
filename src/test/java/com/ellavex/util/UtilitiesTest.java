package com.ellavex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.junit.Test;

/** The checksum of a file named without a folder is read; a missing file gives null. */
public class UtilitiesTest {

	@Test
	public void checksumOfABareNameAndOfAMissingFile() throws Exception {
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(Paths.get("pom.xml"))), Utilities.createChecksum("pom.xml"));
		assertNull(Utilities.createChecksum("target/missing.mov"));
	}
}
