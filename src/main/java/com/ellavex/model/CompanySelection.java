/*
 * Pairs a company with a selected flag and records whether setSelected has been called since
 * construction.
 */
package com.ellavex.model;

import java.io.Serializable;

public final class CompanySelection implements Serializable
{
    private Boolean selected;
    private Boolean overridden;
    private Company company;

    public CompanySelection(Company company, Boolean selected)
    {
        this.company  = company;
        this.selected = selected;
    }


    public final Company getCompany()
    {
        return company;
    }


    public final Boolean getSelected()
    {
        return selected;
    }


    public final void setSelected(boolean selected)
    {
        this.overridden = true;
        this.selected  = selected;
    }


    /**
     * Returns null, not false, until setSelected has run; unboxing it before then throws
     * NullPointerException.
     */
    public final Boolean isOverridden()
    {
        return overridden;
    }
}
