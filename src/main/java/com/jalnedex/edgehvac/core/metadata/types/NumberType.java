/*
 * Marker type for number properties, created by DataType.fromJson.
 */
package com.jalnedex.edgehvac.core.metadata.types;

public class NumberType extends DataType {
}
