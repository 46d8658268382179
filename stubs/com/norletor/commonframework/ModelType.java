/*
 * Stand-in for the maker's common framework's list of device models: only the model this
 * keyboard names.
 */
package com.norletor.commonframework;

public enum ModelType {
    iQM995
}
