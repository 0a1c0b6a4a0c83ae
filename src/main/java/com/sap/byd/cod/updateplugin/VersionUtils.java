/*
 * Decides whether a remote component should replace the local one from their "version" and
 * "timestamp" properties. Versions are read as major.minor.build numbers with any "-" suffix
 * dropped. A remote version below the local one answers false; otherwise only a strictly later
 * remote timestamp answers true. Every exception answers false.
 */
package com.sap.byd.cod.updateplugin;

import com.sap.cloud4custex.logger.ExLOG;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;

public class VersionUtils {
	
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	private static final String OBERON_UI5_BASENAME = "oberon.ui5";

	/**
	 * Malformed versions also answer false through the generic catch: "1.2" has no third part and
	 * throws ArrayIndexOutOfBoundsException, and "1.x.0" throws NumberFormatException.
	 */
	public static Boolean CompareVersion(Map<String,String> remoteVersion,Map<String,String> localVersion, Version appVersion, String baseName){
		// A null map is logged as "null" and answered by the checks below.
		ExLOG.d("VersonsUitl:CompareVersion", String.valueOf(remoteVersion) + localVersion +"base name "+baseName);

		try{
			// A missing or empty remote version answers false, while a missing or empty local
			// version answers true.
			if(remoteVersion == null || !remoteVersion.containsKey("version") || remoteVersion.get("version").isEmpty()){
				return false;
			}
			if(localVersion == null || !localVersion.containsKey("version") || localVersion.get("version").isEmpty()){
				return true;
			}

			String remoteVersionStr = remoteVersion.get("version");
			String localVersionStr = localVersion.get("version");

			if(remoteVersionStr.contains("-")){
				// Keeps only the part before the first "-", so "2.3.1-beta" becomes "2.3.1".
				remoteVersionStr = remoteVersionStr.substring(0,remoteVersionStr.indexOf('-'));
			}

			if(localVersionStr.contains("-")){
				localVersionStr = localVersionStr.substring(0,localVersionStr.indexOf('-'));
			}

			Version remoteVersionInfo = new Version(remoteVersionStr);
			Version localVersionInfo = new Version(localVersionStr);

			// When the remote version number is lower, the answer is false and timestamps are not
			// looked at.
			if(remoteVersionInfo.compareTo(localVersionInfo) < 0){
				return false;
			}

			// A missing timestamp is null, which makes parse throw and the answer false.
			String localTimestamp = localVersion.get("timestamp");
			String remoteTimestamp = remoteVersion.get("timestamp");
			
			// Parsing only validates the timestamp format
			sdf.parse(localTimestamp);
			sdf.parse(remoteTimestamp);
			
			// Fixed-width yyyyMMddHHmmss strings sort the same as the times they hold. Equal
			// timestamps answer false, and so does a higher version with an older or equal
			// timestamp.
			boolean result = remoteTimestamp.compareTo(localTimestamp) > 0;
			
	        ExLOG.d("VersionUtils:CompareVersion", "[InAppUpdate:VersionUtils:CompareVersion] :: Artifact : " + baseName + " -- Local Timestamp : [" + localTimestamp + 
	        		"] -- Remote Timestamp : [" + remoteTimestamp +"] -- Update Required : " + result);
				            	
			ExLOG.d("[InAppUpdate:VersionUtils:CompareVersion]", "Artifact : " + baseName + " -- Local Timestamp : ["+ localTimestamp + "] -- Remote Timestamp : [" + remoteTimestamp +"] -- Update Required : " + result);

			return result;
			
		}catch(ParseException e){
			ExLOG.e("VersionsUtils", e.getMessage() + baseName);
			return false;
		}catch(Exception e){
			ExLOG.e("VersionsUtils", e.getMessage() + baseName);
			return false;
		}
		
	}
	
	/**
	 * The fields are boxed Integers and are unboxed by the comparisons in compareTo.
	 */
	public static class Version {
		public Integer Major;
		public Integer Minor;
		public Integer Build;
		
		public Version(String version) {
			if(version==null)
	            throw new IllegalArgumentException("versionInfo cannot be null");
			String[] unit = version.split("\\.");			
			
			this.Major = Integer.parseInt(unit[0]);
			this.Minor = Integer.parseInt(unit[1]);
			this.Build = Integer.parseInt(unit[2]);
			
		}


		/**
		 * Compares major, then minor, then build, and answers -1, 0 or 1; for example 2.0.0 is
		 * above 1.9.9.
		 */
		public int compareTo(Version that) {
			if (this == that)
				return 0;
			
			if (this.Major < that.Major)
				return -1;
				
			if (this.Major > that.Major)
				return 1;
				
				
			if (this.Minor < that.Minor)
				return -1;
				
			if (this.Minor > that.Minor)
				return 1;
				
			if (this.Build > that.Build)
				return 1;
			
			if (this.Build < that.Build)
				return -1;
				
			return 0;
		}
	}
}
