package com.bellalio.sa.option.merge;

import com.bellalio.sa.option.AnalysisOption;

import java.util.Collections;
import java.util.Map;

/**
 * Configuration options for merging.
 *
 * @param addSourceField Whether to add a field indicating the source layer
 * @param unionFields Whether to create a union of fields from both layers
 * @param fieldMappings Optional mapping of fields between layers (for matching fields with different names)
 */
public record MergeOption(
		boolean addSourceField, 
		
		boolean unionFields, 
		
		Map<String, String> fieldMappings
) implements AnalysisOption<MergeOption> {
	
    
    /**
     * Default merge options
     */
    public static final MergeOption DEFAULT = new MergeOption(
            false, 
            true, 
            Collections.emptyMap()
    );
    
    /**
     * Create merge option with specified parameters
     */
    public MergeOption(boolean addSourceField, boolean unionFields) {
        // Empty immutable map, so fieldMappings is never null from this constructor.
        this(addSourceField, unionFields, Collections.emptyMap());
    }
    
    /**
     * Get default merge options
     */
    public static MergeOption defaultOptions() {
        // Defaults keep fields from both layers but add no source field.
        return DEFAULT;
    }
}
