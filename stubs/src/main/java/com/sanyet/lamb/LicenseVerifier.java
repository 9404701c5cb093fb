// Stand-in for the licence library: the licence server is not rebuilt, so every licence is refused; see the README.
package com.sanyet.lamb;

import java.util.Date;

/**
 * Refuses every licence and reports none.
 */
public class LicenseVerifier {

	public void verifyLicense() throws Exception {
		throw new Exception("no licence: the licence server is not available");
	}

	public String[] getMacArr() {
		return null;
	}

	public boolean getHasLicense() {
		return false;
	}

	public Date getExpireDate() {
		return null;
	}

	public String getLicenseType() {
		return null;
	}

	public Integer getFileLeft() {
		return null;
	}

	public Integer getUserLeft() {
		return null;
	}

	public Integer getReaderLeft() {
		return null;
	}

	public Integer getAdminLeft() {
		return null;
	}

	public Integer getCreatorLeft() {
		return null;
	}
}
