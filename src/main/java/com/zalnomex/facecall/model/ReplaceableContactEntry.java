/*
 * Mutable holder for one contact row: its id, lookup key, primary display name and photo URI, plus
 * an earlier id kept alongside. Every field is a reference that starts as null, so a value never
 * set reads as null.
 */
package com.zalnomex.facecall.model;

public class ReplaceableContactEntry {

  private Long Id = null;
  private String lookup_key = null;
  private String display_name_primary = null;
  private String photo_uri = null;
  private Long old_ID = null;

  public ReplaceableContactEntry() {
  }

  /**
   * Arguments come in the order old id, new id, lookup key, name, photo URI; swapping the two Long
   * arguments still compiles.
   */
  public ReplaceableContactEntry(Long oldId, Long id, String lookup_key,
                                 String displayNamePrimary, String photouri) {
    this.old_ID=oldId;
    this.Id=id;
    this.lookup_key=lookup_key;
    this.display_name_primary=displayNamePrimary;
    this.photo_uri=photouri;
  }

  public Long getId() { return Id; }
  public void setId(Long id) { this.Id = id; }

  public String getLookupKey() { return lookup_key; }
  public void setLookupKey(String lookup_key) { this.lookup_key = lookup_key; }

  public String getDisplayNamePrimary() { return display_name_primary; }
  public void setDisplayNamePrimary(String display_name) { this.display_name_primary = display_name; }

  public String getPhotoUri() { return photo_uri; }
  /**
   * The photo setter is named setPhoto_uri, unlike its getter getPhotoUri.
   */
  public void setPhoto_uri(String photo_uri) { this.photo_uri = photo_uri; }

  public Long getOldID() { return old_ID; }
  public void setOldID(Long oldID) { this.old_ID = oldID; }
}
