/*
 * Marker type for int properties, created by DataType.fromJson.
 */
package com.jalnedex.edgehvac.core.metadata.types;

public class IntType extends DataType {
}
