/*
 * Fragments that rebuild their content, with a nested build callback.
 */
package com.torrovik.manager;

public interface BuildableFragment {
    interface Builder {
        void build();
    }

    void rebuild();
}
