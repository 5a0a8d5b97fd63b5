/*
 * Spring Boot binds external properties under the "sort" prefix into these fields, for example
 * sort.sap-url sets sapUrl, and any property left unset keeps the Java default of false, 0 or
 * null.
 */
package com.brameto.services.params;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties
@ConfigurationProperties(prefix = "sort")
@Data
public class SortConfig {
    private boolean debug;
    private int sortMode;
    private boolean repeatUpload;
    private boolean slotSort;
    private boolean allowChangeRemote;
    private int barcodeMode;
    private int weightMode;
    private String sapUrl;

    private String area;

    private int sortPlaceId;

    private String testSlot;

    private boolean loginOnSap;

}
