package com.torrovik.manager.service;

/**
 * Form definition from the service with its title, prefill default and consent texts; consent
 * starts disabled and toString returns the title.
 */
public class Form extends ServiceModel {
    public Integer idForm;
    public String title;
    public Boolean prefillWithPreviousFormDefault;
    public Boolean consentEnabled = false;
    public String consentTitle;
    public String consentContent;
    public String consentAcceptLabel;

    @Override
    public String toString() {
        return this.title;
    }

}
