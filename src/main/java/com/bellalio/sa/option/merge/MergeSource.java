package com.bellalio.sa.option.merge;

/**
 * Indicates which input a feature comes from.
 */
public enum MergeSource {

	/**
	 * Labels are the values written into the FIELD_NAME column when source tracking is on.
	 */
	PRIMARY("Primary"),
	SECONDARY("Secondary");

	/** Name of the field that records the source of a merged feature. */
	public static final String FIELD_NAME = "Source";

	private final String label;

	MergeSource(String label) {
		this.label = label;
	}

	public String label() {
		return label;
	}

}
