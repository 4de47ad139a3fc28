/**
 * Sets the default XML namespace, with qualified elements, for JAXB binding in this package.
 */
@XmlSchema(namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices", elementFormDefault = XmlNsForm.QUALIFIED)
package com.syterel.share.dto;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
