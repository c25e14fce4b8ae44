package com.xk72.charles.tools;

/**
 * Only fixes the mapping type; all state lives in MappingToolConfiguration.
 */
public class MapTool$MapConfiguration extends MappingToolConfiguration<MapTool$MapConfiguration$MapMapping> {
}
