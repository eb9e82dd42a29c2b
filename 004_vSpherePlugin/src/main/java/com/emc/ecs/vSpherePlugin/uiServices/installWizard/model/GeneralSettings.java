/*
 * Holds three boolean flags and a parallelism limit, set together by the constructor and
 * changeable one at a time through setters.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model;

public class GeneralSettings {

    private boolean allowVmdkCreation;
    private boolean allowSingleMdmCreation;
    /**
     * A boxed Integer, so it can hold null; getParallelismLimit returns it as is, without
     * unboxing.
     */
    private Integer parallelismLimit;
    private boolean allowRdmOnNonParallelCtrls;

    /**
     * Argument order differs from field order: allowRdmOnNonParallelCtrls comes second and
     * allowSingleMdmCreation third, so callers must pass them in that order.
     */
    public GeneralSettings(boolean allowVmdkCreation, boolean allowRdmOnNonParallelCtrls, boolean allowSingleMdmCreation, Integer parallelismLimit) {
        this.allowVmdkCreation = allowVmdkCreation;
        this.allowSingleMdmCreation = allowSingleMdmCreation;
        this.parallelismLimit = parallelismLimit;
        this.allowRdmOnNonParallelCtrls = allowRdmOnNonParallelCtrls;
    }

    public boolean getAllowVmdkCreation() {
        return allowVmdkCreation;
    }

    public void setAllowVmdkCreation(boolean allowVmdkCreation) {
        this.allowVmdkCreation = allowVmdkCreation;
    }

    public boolean getAllowSingleMdmCreation() {
        return allowSingleMdmCreation;
    }

    public void setAllowSingleMdmCreation(boolean allowSingleMdmCreation) {
        this.allowSingleMdmCreation = allowSingleMdmCreation;
    }

    public Integer getParallelismLimit() {
        return parallelismLimit;
    }

    public void setParallelismLimit(Integer parallelismLimit) {
        this.parallelismLimit = parallelismLimit;
    }

	/**
	 * Returns the same field as getAllowVmdkCreation. The vmdk and single-MDM flags each have both
	 * get and is accessors, while allowRdmOnNonParallelCtrls has only the is form.
	 */
	public boolean isAllowVmdkCreation() {
		return allowVmdkCreation;
	}

	public boolean isAllowSingleMdmCreation() {
		return allowSingleMdmCreation;
	}

	public boolean isAllowRdmOnNonParallelCtrls() {
		return allowRdmOnNonParallelCtrls;
	}

	public void setAllowRdmOnNonParallelCtrls(boolean allowRdmOnNonParallelCtrls) {
		this.allowRdmOnNonParallelCtrls = allowRdmOnNonParallelCtrls;
	}
    
    
}
