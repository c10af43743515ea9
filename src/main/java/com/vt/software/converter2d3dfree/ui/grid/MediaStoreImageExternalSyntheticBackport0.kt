/*
 * Declares an empty public class with no members or behavior.
 */
package com.vt.software.converter2d3dfree.ui.grid

class MediaStoreImageExternalSyntheticBackport0
