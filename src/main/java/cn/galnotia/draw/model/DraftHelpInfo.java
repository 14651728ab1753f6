/*
 * Binds a single tmpValid flag with Jackson, ignoring unknown keys; the flag is false when the key
 * is missing.
 */
package cn.galnotia.draw.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true) public class DraftHelpInfo {

	private boolean tmpValid;

	public boolean isTmpValid() {
		return tmpValid;
	}

	public void setTmpValid(boolean tmpValid) {
		this.tmpValid = tmpValid;
	}
}
