package org.dralevik.backbeat.bandstand;

/**
 * Enumeration class of constants representing known environment types of Compositions.
 */
public enum Environments {

    /**
     * These names are also the prefix Bandstand.create looks up, e.g. J2EEBandstand.
     */
    J2EE,

    J2SE,

    SPRING;
}
