/*
 * Carries certificate fields as strings behind getters and setters. Every field starts as an empty
 * string rather than null, and reset() returns it to that state. A field reads as null only if a
 * setter stored null.
 */
package cn.telvotec.defines;

public class CertInfo {
    /**
     * Issuer name and issuer serial are held separately from the subject and from sn, the
     * certificate's own serial.
     */
    private String issuer; 
    private String issuerSN; 
    private String subject; 
    private String sn; 
    private String version; 
    /**
     * Validity bounds are kept as text in whatever form the filling code writes, with no date
     * parsing here.
     */
    private String notBefore; 
    private String notAfter; 
    /**
     * Signature algorithm described three ways: readable name, OID string and parameter text.
     */
    private String sigAlgName; 
    private String sigAlgOID; 
    private String sigAlgParams; 
     
    public CertInfo() { 
            reset(); 
    } 
     
    public void reset() { 
            issuer = ""; 
            issuerSN = ""; 
            subject = ""; 
            sn = ""; 
            version = ""; 
            notBefore = ""; 
            notAfter = ""; 
            sigAlgName = ""; 
            sigAlgOID = ""; 
            sigAlgParams = ""; 
    } 
     

    public String getSubject() { 
            return subject; 
    } 

    public void setSubject(String subject) { 
            this.subject = subject; 
    } 
     
    public String getIssuer() { 
            return issuer; 
    } 

    public void setIssuer(String issuer) { 
            this.issuer = issuer; 
    } 
     
    public String getIssuerSN() { 
            return issuerSN; 
    } 

    public void setIssuerSN(String issuerSN) { 
            this.issuerSN = issuerSN; 
    } 

    /**
     * Upper-case accessor names for the sn field.
     */
    public String getSN() { 
            return sn; 
    } 

    public void setSN(String sn) { 
            this.sn = sn; 
    } 

    public String getVersion() { 
            return version; 
    } 

    public void setVersion(String version) { 
            this.version = version; 
    } 
     
    public String getNotBefore() { 
            return notBefore; 
    } 
     
    public void setNotBefore(String notBefore) { 
            this.notBefore = notBefore; 
    } 
     
    public String getNotAfter() { 
            return notAfter; 
    } 
     
    public void setNotAfter(String notAfter) { 
            this.notAfter = notAfter; 
    } 
     
    public String getSigAlgName() { 
            return sigAlgName; 
    } 
     
    public void setSigAlgName(String sigAlgName) { 
            this.sigAlgName = sigAlgName; 
    } 
     
    public String getSigAlgOID() { 
            return sigAlgOID; 
    } 

    public void setSigAlgOID(String sigAlgOID) { 
            this.sigAlgOID = sigAlgOID; 
    } 
     
    public String getSigAlgParams() { 
            return sigAlgParams; 
    } 

    /**
     * Stores the reference as given, with no format check, like every setter here.
     */
    public void setSigAlgParams(String sigAlgParams) { 
            this.sigAlgParams = sigAlgParams; 
    } 
}
