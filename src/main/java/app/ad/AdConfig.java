/*
 * Holds per-placement ad settings: a fixed placement ID, a test-mode flag, content types,
 * orientation, display type, age rating and a version that starts at 1. The three enum getters
 * return UNSPECIFIED in place of null. Equals, hashCode and copy all read through those getters,
 * so a null field and an explicit UNSPECIFIED compare equal and hash alike. contentTypes takes no
 * part in equals or hashCode, but copy carries it over.
 */
package app.ad;

import ad.engine.StateMapper;

import java.util.EnumSet;
import java.util.Objects;

public class AdConfig {
	public final String placementId;

	// Test mode
	public boolean testMode = false;

	/**
	 * Starts as an empty set rather than null, so copy can add into the new instance's set
	 * directly.
	 */
	public EnumSet<ContentType> contentTypes = EnumSet.noneOf(ContentType.class);

	public ThreeStateSetting orientation;
	public ThreeStateFlag displayType;
	public AgeRating ageRating;
	/**
	 * The constructor sets this to 1; equals compares it directly, while hashCode passes it
	 * through StateMapper.map first.
	 */
	public int version;

	public AdConfig(String placementId) {
		// Placement ID cannot be changed
		this.placementId = placementId;
		version = 1;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		AdConfig adConfig = (AdConfig) o;

		if (testMode != adConfig.testMode) return false;
		if (!Objects.equals(placementId, adConfig.placementId))
			return false;
		// Compared through the getters, so a null field matches a field set to UNSPECIFIED.
		if (getOrientation() != adConfig.getOrientation()) return false;
		if (getDisplayType() != adConfig.getDisplayType()) return false;
		if (getAgeRating() != adConfig.getAgeRating()) return false;
		return version == adConfig.version;
	}

	@Override
	public int hashCode() {
		// A null placementId contributes 0. The enum getters never return null, so reading their
		// value or code here cannot fail on unset fields.
		int result = placementId != null ? placementId.hashCode() : 0;
		result = 31 * result + (testMode ? 1 : 0);
		result = 31 * result + getOrientation().value;
		result = 31 * result + getDisplayType().value;
		result = 31 * result + getAgeRating().code;
		result = 31 * result + StateMapper.map(version);
		return result;
	}

	public final int getVersion() {
		return version;
	}

	/**
	 * The new object gets its own EnumSet filled with the same elements, so later changes to one
	 * set leave the other alone. Unset enum fields come across as UNSPECIFIED rather than null.
	 */
	public AdConfig copy() {
		AdConfig newConfig = new AdConfig(this.placementId);
		newConfig.testMode = this.testMode;
		if (this.contentTypes != null) newConfig.contentTypes.addAll(this.contentTypes);
		newConfig.orientation = this.getOrientation();
		newConfig.displayType = this.getDisplayType();
		newConfig.ageRating = this.getAgeRating();
		newConfig.version = this.version;
		return newConfig;
	}

	public AgeRating getAgeRating() {
		return ageRating == null ? AgeRating.UNSPECIFIED : ageRating;
	}

	public ThreeStateFlag getDisplayType() {
		return displayType == null ? ThreeStateFlag.UNSPECIFIED : displayType;
	}

	public ThreeStateSetting getOrientation() {
		return orientation == null ? ThreeStateSetting.UNSPECIFIED : orientation;
	}
}
