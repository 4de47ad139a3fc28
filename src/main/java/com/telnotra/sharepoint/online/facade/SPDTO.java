/*
 * Plain data holders that Gson fills from JSON responses and that callers read directly through
 * public fields. The nested classes only carry values, except for two derived answers:
 * DriveItem.isFolder and Column.getTypeAsString. Collection responses are wrapped in classes whose
 * single "value" field holds the array. Generic simply pairs an Auth with a Site. Nothing here
 * keeps shared state or needs calls in a particular order.
 */
package com.telnotra.sharepoint.online.facade;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Map;

/**
 * 
 * The class used to represent SharePoint Online DTOs
 */
public class SPDTO {

	public static class SharePointIds {
		public String siteUrl;
		public String siteId;
		public String listId;
		public String listItemId;
		public String listItemUniqueId;
		public String tenantId;
		public String webId;
	}
	
	public static class Auth {
		/**
		 * Field names are snake_case so that Gson's default field-name mapping matches these JSON
		 * keys without annotations.
		 */
		public String token_type;
		public String scope;
		public int expires_in;
		public int ext_expires_in;
		public String access_token;
		public String refresh_token;
	}
	
	public static class Generic {
		public Auth auth;
		public Site site;		
	}
	
	public static class DriveItem {
				
		/**
		 * Only the presence of the folder object decides the result; the file map is never
		 * consulted, so an item carrying neither object counts as not a folder.
		 */
		public boolean isFolder() {
			return folder != null;
		}
		
		public String id;
		public String name;
		public String webUrl;
		/**
		 * Raw maps accept any nested object without a dedicated class; callers that test for null
		 * only need to know whether the key appeared.
		 */
		public Map file;
		public Map folder;
	}
	
	public static class DriveItems {
		public java.util.List<DriveItem> value;
	}
	
	public static class Drive {
		public String id;
		public String name;
		public String webUrl;
	}

	public static class Drives {
		public java.util.List<Drive> value;
	}
	
	public static class Sites {
		public java.util.List<Site> value;
	}
	
	public static class ContentType {
		public String id;
		public String name;
		public boolean hidden;
	}
	
	public static class Site {
		public String id;
		public String name;
		public String displayName;
		public String webUrl;
		public Drives drives;
	}
	
	public static class Folders {
		public java.util.List<Folder> value;
	}
	
	
	/**
	 * Field names keep their capitalisation so they match the JSON keys exactly, and every value,
	 * including counts and flags, is held as a String.
	 */
	public static class Folder {
		public String Exists;
		public String IsWOPIEnabled;
		public String ItemCount;
		public String Name;
		public String ProgID;
		public String ServerRelativeUrl;
		public String TimeCreated;
		public String TimeLastModified;
		public String UniqueId;
		public String WelcomePage;
	}
	
	/**
	 * This nested List hides java.util.List throughout SPDTO, which is why every wrapper class
	 * spells out java.util.List in full.
	 */
	public static class List {
		public String id;
		public String name;
		public String displayName;
		public String webUrl;
		public ListTemplate list;
		public String driveId;
	}
	
	public static class Lists {
		public java.util.List<List> value;
	}
	
	
	public static class Columns {
		public java.util.List<Column> value;
	}
	
	public static class Column {
				
		public String id;
		public String name;
		public String displayName;		
		public boolean hidden;
		public boolean readOnly;
		public boolean required;

		/**
		 * "boolean" is a Java keyword, so the field is named bool and mapped back to the JSON key
		 * through the annotation.
		 */
		@SerializedName("boolean")
		public Map bool;
		public Map calculated;
		public Map choice;
		public Map currency;
		public Map dateTime;
		public Map geolocation;
		public Map lookup;
		public Map number;
		public Map text;
		public Map personOrGroup;
		public Map term;
		public Map hyperlinkOrPicture;
		public Map thumbnail;
		public Map contentApprovalStatus;
		
		
		/**
		 * The checks run in a fixed order and the first non-null facet wins; for example, a column
		 * with both lookup and text set reports "Lookup", and one with none set reports "Unknown".
		 */
		public String getTypeAsString() {
			if ( bool != null)
				return "Boolean";
			if ( calculated != null)
				return "Calculated";
			if ( choice != null)
				return "Choice";
			if ( currency != null)
				return "Currency";
			if ( dateTime != null)
				return "DateTime";
			if ( geolocation != null)
				return "Geolocation";
			if ( lookup != null)
				return "Lookup";
			if ( number != null)
				return "Number";
			if ( text != null)
				return "Text";
			if ( personOrGroup != null)
				return "PersonOrGroup";
			if ( term != null)
				return "Term";
			if ( hyperlinkOrPicture != null)
				return "HyperlinkOrPicture";
			if ( thumbnail != null)
				return "Thumbnail";
			if ( contentApprovalStatus != null)
				return "ContentApprovalStatus";
			return "Unknown";
		}
	}
	
	public static class ListTemplate {
		public boolean contentTypesEnabled;
		public boolean hidden;
		public String template;
	}
	
	public static class CreateUploadSessionResponse {
		public String uploadUrl;
		public String expirationDateTime;
	}
	
	public static class Application {
		public String id;
		public String displayName;
	}
	
	public static class Link {
		public String type;
		public String scope;
		public String webUrl;
		public Application application;
	}
	
	public static class CreateSharingLinkResponse {
		
		public String id;
		public ArrayList<String> roles;
		public Link link;
		public boolean hasPassword;
		
	}
	
	
}
