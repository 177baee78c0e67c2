/*
 * Lists the GDPR lawful bases in lower case with underscores, e.g. legal_obligation.
 */
package com.conviva.apptracker.util;

/**
 * The lawful bases for processing personal data under the GDPR. The GDPR context sends the name
 * in lower case.
 */
public enum Basis {
    consent,
    contract,
    legal_obligation,
    vital_interests,
    public_task,
    legitimate_interests
}
