/*
 * Marker type for bool properties, created by DataType.fromJson.
 */
package com.jalnedex.edgehvac.core.metadata.types;

public class BooleanType extends DataType {
}
