package com.xk72.charles.tools;

/**
 * Only fixes the mapping type; all state lives in MappingToolConfiguration.
 */
public class MapLocalTool$MapLocalConfiguration extends MappingToolConfiguration<MapLocalTool$MapLocalConfiguration$MapLocalMapping> {
}
