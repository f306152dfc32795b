/*
 * Classpath paths of layer icons: five 64x64 PNGs for obstacle, texture, heightmap, mapping and
 * function layers, and two terrain-layer SVGs, one under the scene-editor name and one under the
 * inspector name.
 */
package com.talmetra.ceattribute;

public interface IImageKeys {

	// ----------------------------------------------------------------------------------------------------
	// Icons
	// ----------------------------------------------------------------------------------------------------

	public final static String OBSTACLE = "/icons/obstacle_64x64.png"; // 64x64

	public final static String TEXTURE = "/icons/texture_64x64.png"; // 64x64

	public final static String HEIGHTMAP = "/icons/heightmap_64x64.png"; // 64x64

	public final static String MAPPING = "/icons/mapping_64x64.png"; // 64x64

	public final static String FUNCTION = "/icons/function_64x64.png"; // 64x64

	public static final String SM_TERRAIN = "/icons/CE-sceneEditor-terrainLayer.svg";

	public static final String WD_TERRAIN = "/icons/CE-inspector-terrainLayer.svg";

}
