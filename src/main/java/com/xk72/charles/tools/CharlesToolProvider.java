package com.xk72.charles.tools;

import com.xk72.charles.tools.lib.CharlesTool;

import java.util.List;

/** Offers extra tools; found through java.util.ServiceLoader. */
public interface CharlesToolProvider {
    /**
     * ServiceLoader needs a public no-argument constructor on each implementation.
     */
    List<CharlesTool> getTools();
}
