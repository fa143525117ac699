<?xml version="1.0" encoding="UTF-8"?>
<!-- Read by EpicXMLParser (070_epic): puts every element without a namespace into the HL7 v2 XML namespace. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="*[namespace-uri()='']">
    <xsl:element name="{local-name()}" namespace="urn:hl7-org:v2xml">
      <xsl:apply-templates select="@*|node()"/>
    </xsl:element>
  </xsl:template>
  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
</xsl:stylesheet>
