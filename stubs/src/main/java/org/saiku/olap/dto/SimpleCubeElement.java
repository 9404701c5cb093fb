// Stand-in for the Saiku OLAP library, written from the plugin's calls; see the README.
package org.saiku.olap.dto;

public class SimpleCubeElement {

	private final String name;
	private final String uniqueName;
	private final String caption;

	public SimpleCubeElement(String name, String uniqueName, String caption) {
		this.name = name;
		this.uniqueName = uniqueName;
		this.caption = caption;
	}

	public String getName() {
		return name;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public String getCaption() {
		return caption;
	}

	/**
	 * The unique name with the caption in place of the name.
	 */
	public String getUniqueCaption() {
		return uniqueName.substring(0, uniqueName.lastIndexOf('[') + 1) + caption + "]";
	}
}
