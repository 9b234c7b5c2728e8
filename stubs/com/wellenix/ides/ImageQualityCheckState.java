// Stand-in for the IDES recognition engine: outcome of one image quality check.
package com.wellenix.ides;

public enum ImageQualityCheckState {
    Good,
    Bad
}
