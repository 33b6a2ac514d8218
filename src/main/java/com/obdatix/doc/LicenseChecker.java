/*
 * Checks a signed license bundled as a class-path resource and, when its RSA signature matches the
 * embedded public key, hands the license bytes to RequestContext. The resource is read whole into
 * memory and then parsed as two length-prefixed byte blocks, the signature first and the license
 * data second. Any exception or error thrown along the way is caught and ends the method with no
 * further effect.
 */
package com.obdatix.doc;

import com.talvezo.util.CharsetDetector;
import com.talvezo.util.ErrorLog;
import com.talvezo.util.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * 检查License有效性
 */
public class LicenseChecker {
    public static void verifyLicense() {
        try {

            PublicKey pubKey;
            Signature sig;
    	    // Base64 text of an X.509-encoded public key; it is decoded here and turned into an
    	    // RSA key once the resource has been parsed.
    	    byte publicKey[] = TextUtils.base64Decode(
				"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC+6jrAkDgGbdsx/20j" +
				"1bAr1YLfy8bkQPCXIbmC\n678tOMxpAV0uKWbpm1R37dsjmQ4jmme++lhW" +
				"zHyQBl8X8EYKdLB3YvkPYZlfd4FiGiQwM1lFF/wN\njN/O7j6bjI1bzYuP" +
				"nkIQuQt9eMUJ1PMriA6lwap8fuN4BNtU65IC7kIM+wIDAQAB");

    		ByteArrayOutputStream bo = new ByteArrayOutputStream();
            Class cls = XDoc.class;
            // The name is resolved relative to XDoc's package, so the resource must sit beside
            // XDoc on the class path.
            CharsetDetector.copy(cls.getResourceAsStream("License.class"), bo);
    	    ByteArrayInputStream bi = new ByteArrayInputStream(bo.toByteArray());
    	    DataInputStream in = new DataInputStream(bi);
    	    
			byte sign[] = null;
			byte licenseInfo[] = null;
			
			// Each block is a 4-byte big-endian length followed by that many bytes, so the layout
			// is signature length, signature, license length, license data.
			int len = in.readInt();
			sign = new byte[len];
			in.read(sign);
			len = in.readInt();
			licenseInfo = new byte[len];
			in.read(licenseInfo);
			
		    X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicKey);
		    KeyFactory factory =  KeyFactory.getInstance("RSA");
		    pubKey = factory.generatePublic(pubKeySpec);
		    sig = Signature.getInstance("MD5withRSA");
		    sig.initVerify(pubKey);
		    sig.update(licenseInfo);
		    // Only a matching signature passes the license bytes on to RequestContext.
		    if (sig.verify(sign)) {
				RequestContext.loadLicense(licenseInfo);
			}
			ErrorLog.log("License初始化成功\n" + RequestContext.getLicenseInfo());
        } catch (Throwable th) {
        }
    }
}
