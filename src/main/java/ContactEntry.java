/*
 * Keeps an in-memory address book in static state: a sorted list of contacts, a separate own
 * contact, the tables of field and group types, and lists of change records. Each contact holds
 * byte-array records whose type id selects a definition in fieldTypes, and that definition's
 * technical type decides how the record's data part is encoded, decoded, shown and compared. Edits
 * made with mark set build timed change records; applyChange replays change records, and
 * addChange, commitChanges and clearChanges move them between per-id pending lists and the
 * committed list. writeContacts and readContacts store the own contact, the changes, the type
 * tables and the counters, and older stored versions are read from a legacy layout. The lists must
 * be set up by initialize or a read before addContact or replaceReferences is used, since both
 * work on the contacts vector.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Each record in fields is a byte[][] built by createRecord: part 0 is the one-byte field id, part
 * 1 the one-byte type id, part 2 the encoded value, and part 3 a single byte set to zero.
 */
public final class ContactEntry {

  /**
   * Id in the contact list: allocateId hands out 1 to 510, and 0 is used by the own contact or by
   * a contact still waiting for an id in addContact; applyChange can overwrite it.
   */
  private int contactId;

  /**
   * Records of this contact, kept in ascending sort key of their type by addField; readContact
   * fills it directly and resortFields rebuilds it. getFields(false) hands out this live vector.
   */
  private Vector fields;

  /**
   * Record with id 0, type 0 and no data, used as the record part of contact-level add and delete
   * changes in addContact and removeContact.
   */
  public static final byte[][] EMPTY_RECORD = createRecord((byte)0, (byte)0, new byte[0]);

  /**
   * The user's own contact, created with id 0 and held apart from contacts, so list searches such
   * as getContactById and findContactByField do not see it; applyChange reaches it through the
   * 0x20 flag.
   */
  private static ContactEntry ownContact;

  /**
   * Committed change records in the order they were added; writeContacts stores them before the
   * pending ones.
   */
  private static Vector changes;

  /**
   * Pending change records, keyed by a Long id and each mapped to a Vector; commitChanges moves a
   * list into changes and clearChanges drops it.
   */
  private static Hashtable changesByContact;

  /**
   * All listed contacts in the order compareContacts gives; null until initialize, readContactList
   * or resortFields creates it.
   */
  private static Vector contacts;

  /**
   * Version of the type tables; setDefinitions takes new tables only when offered a larger number,
   * while readDefinitions overwrites it from the stream.
   */
  private static int version = 0;

  /**
   * Time in seconds of the last setDefinitions call, or the value read from storage; writeContacts
   * stores it again.
   */
  private static int lastModified = 0;

  /**
   * Bits read by compareContacts: 1 puts groups before other contacts, 2 puts other contacts
   * before groups, and 0 sorts by name only.
   */
  public static byte sortFlags = 0;

  // field type definition: 0 = (String) name, 1 = (String) options, 2 = (Short) maximum size, 3 = (Short) flags, 4 = (byte[]) field type id, technical type, group, ..., maximum count for the own contact, ..., maximum count for other contacts, sort key
  public static Object[][] fieldTypes = { { "Name", "", new Short((short)120), new Short((short)41), new byte[] { 11, 13, 0, 1, 1, 1, 1, 0 } },
                                          { "Firm name", "", new Short((short)40), new Short((short)1), new byte[] { 12, 3, 0, 0, 2, 0, 2, 55 } },
                                          { "Phone number private", "", new Short((short)80), new Short((short)1), new byte[] { 13, 4, 11, 0, 10, 0, 10, 15 } },
                                          { "Phone number business", "", new Short((short)80), new Short((short)1), new byte[] { 14, 4, 11, 0, 10, 0, 10, 20 } },
                                          { "E-mail private", "", new Short((short)80), new Short((short)1), new byte[] { 15, 5, 12, 0, 10, 0, 10, 25 } },
                                          { "E-mail business", "", new Short((short)80), new Short((short)1), new byte[] { 16, 5, 12, 0, 10, 0, 10, 30 } },
                                          { "Address private", "", new Short((short)300), new Short((short)1), new byte[] { 17, 3, 13, 0, 1, 0, 1, 45 } },
                                          { "Address business", "", new Short((short)300), new Short((short)1), new byte[] { 18, 3, 13, 0, 1, 0, 1, 50 } },
                                          { "Twitter", "", new Short((short)60), new Short((short)1), new byte[] { 31, 3, 14, 0, 1, 0, 1, 34 } },
                                          { "Skype", "", new Short((short)60), new Short((short)1), new byte[] { 19, 3, 14, 0, 1, 0, 1, 35 } },
                                          { "ICQ", "", new Short((short)60), new Short((short)1), new byte[] { 20, 1, 14, 0, 1, 0, 1, 40 } },
                                          { "Birthday", "", new Short((short)14), new Short((short)1), new byte[] { 21, 8, 0, 0, 1, 0, 1, 60 } },
                                          { "Gender", "0\tFemale|f\tMale|m", new Short((short)10), new Short((short)1), new byte[] { 22, 6, 0, 0, 1, 0, 1, 65 } },
                                          { "Slogan", "", new Short((short)120), new Short((short)1), new byte[] { 23, 3, 0, 0, 1, 0, 1, 70 } },
                                          { "Contact", "", new Short((short)200), new Short((short)65), new byte[] { 24, 9, 0, 0, 0, 0, 10, 127 } },
                                          { "Number of calls", "", new Short((short)4), new Short((short)0), new byte[] { 25, 10, 0, 0, 0, 0, 10, 127 } },
                                          { "Number of messages", "", new Short((short)4), new Short((short)0), new byte[] { 26, 10, 0, 0, 0, 0, 10, 127 } },
                                          { "Contact slot", "", new Short((short)80), new Short((short)0), new byte[] { 27, 3, 0, 0, 0, 0, 1, 127 } },
                                          { "Last selection", "", new Short((short)1), new Short((short)0), new byte[] { 28, 11, 0, 0, 0, 0, 1, 127 } },
                                          { "Flags", "", new Short((short)1), new Short((short)0), new byte[] { 29, 11, 0, 0, 0, 0, 1, 127 } },
                                          { "Custom text", "", new Short((short)512), new Short((short)1), new byte[] { 30, 14, 0, 0, 3, 0, 3, 80 } },
                                          { "Image", "", new Short((short)32767), new Short((short)1), new byte[] { 32, 7, 0, 0, 1, 0, 1, 90 } } };
  
  /**
   * Group definitions: index 0 is the name, index 1 a short that is written and read as is, and
   * index 2 the bytes {group id, sort key}. The group id matches byte 2 of a field type, as
   * getFieldTypesByGroup uses it, and sortGroupTypes orders the groups by the sort key.
   */
  public static Object[][] groupTypes = { { "Phone number", new Short((short)0), new byte[] { 11, 20 } },   
                                          { "E-mail", new Short((short)0), new byte[] { 12, 30 } },     
                                          { "Address", new Short((short)0), new byte[] { 13, 50 } },     
                                          { "Messenger", new Short((short)0), new byte[] { 14, 40 } } };
  
  /**
   * Number of marked edits since the last reset; writeContacts stores it and readContacts restores
   * it from version 16 on.
   */
  private static int changeCount = 0;
  
  /**
   * Ids reserved by allocateId(true); they stay taken even though no listed contact has them,
   * until resetUsedIds clears them.
   */
  private static Vector usedIds = new Vector();
  
  /**
   * Short read back from storage from version 12 on; writeContacts writes a constant in that place
   * rather than this field.
   */
  public static short extraShortA = 0;
  /**
   * Page count read back from storage; writeContacts computes it from the listed contacts in pages
   * of 15, rounded up.
   */
  public static short storedPageCount = 0;
  
  /**
   * Creates a new contact object. 
   */
  private ContactEntry()
  {
    // Takes the first free id without reserving it, so the same id can be handed out again until a
    // contact with it is listed.
    this(ContactEntry.allocateId(false));
  }
    
  
  /* Constructors ====================================================================================================== */

  /**
   * Creates a new contact object with the given id. 
   */
  private ContactEntry(int contactId)
  {
    this.contactId = contactId;
    
    // A contact starts with no fields; addField fills the vector in sort order.
    fields = new Vector();
  }
  
  
  /* Getter and setter ================================================================================================= */
  
  public final String getDisplayName()
  {
    // Uses the first field of type id 11 (Name); a contact without one gets an empty display name,
    // which compareContacts sorts before every non-empty name.
    byte[][] record = this.getFirstField((byte)11, false);
    
    return ContactEntry.formatName(record);
  }

  
  /* Methods: ========================================================================================================== */

  private static String formatName(byte[][] record)
  {
    // Joins first name, last name and nickname with single spaces, skipping empty parts and
    // putting the nickname in parentheses; e.g. parts "first", "", "nick" give "first (nick)". A
    // null record, or data that fails to decode, gives an empty string.
    String displayName = "";
    
    if (record != null)
    {
      String[] nameParts = null;
      
      if ((nameParts = ContactEntry.decodeName(record[2])) != null)
      {
        if (nameParts[0].length() > 0)
        {
          displayName += (nameParts[0]);
        }
        if (nameParts[1].length() > 0)
        {
          displayName += ((displayName.length() > 0 ? " " : "") + nameParts[1]);
        }
        if (nameParts[2].length() > 0)
        {
          displayName += ((displayName.length() > 0 ? " " : "") + "(" + nameParts[2] + ")"); 
        }
      }
    }
    
    return displayName;
  }
  
  /**
   * Adds the filed with the given detail to the contact object. If the field id is 0, a new valid id is assigned. 
   */
  public final void addField(byte[][] record, boolean mark)
  {
    // Stays true until the record has been inserted before a field with a larger sort key; the
    // loop then stops and the record is not appended a second time.
    boolean preliminaryAddition = true;
    
    // Field ids must be unique within the contact, because findField, references and changes
    // address fields by id. An id of 0, or one already present, is replaced inside the caller's
    // record itself, so the caller sees the new id.
    if ((record[0][0] == 0) || (this.findField(record[0][0]) != null))
    {
      record[0][0] = this.nextFieldId();
    }
    
    Object[] typeDefinition = null;
    
    byte technicalType = 0;
    
    byte orderKey = 0;
    
    byte[][] innerRecord = record;
    
    // follows references to the referred field to find its sort key
    do
    {
      // The first pass uses the record itself; later passes run only after a technical type 9 was
      // seen, and they decode the data as the contact id in the upper bits and the field id in the
      // low byte. If the referred contact or field is missing, innerRecord becomes null and the
      // loop ends with the key of the last resolved type, so an unresolved reference sorts by its
      // own type's key.
      if (typeDefinition != null)
      {
        int reference = ContactEntry.decodeInt(innerRecord[2]);
        
        ContactEntry referredContact = ContactEntry.getContactById(reference >>> 8);
        
        if (referredContact != null)
        {
          innerRecord = referredContact.findField((byte)reference);
        }
        else
        {
          innerRecord = null;
        }
      }
      
      if (innerRecord != null)
      {
        typeDefinition = ContactEntry.getFieldType((byte)ContactEntry.decodeInt(innerRecord[1]));
        
        technicalType = ((byte[])typeDefinition[4])[1];
        
        orderKey = ((byte[])typeDefinition[4])[7];
      }
    }
    while ((innerRecord != null) && (technicalType == 9));
    
    // getFields(false) returns the contact's own vector, so the insert below changes the contact
    // directly.
    Vector fields = this.getFields(false);
    
    for (int i = 0, c = fields.size(); (i < c) && preliminaryAddition; i++)
    {
      byte[][] field = (byte[][])fields.elementAt(i);

      // The record goes before the first field whose type has a strictly larger sort key, so it
      // lands after fields with an equal key; e.g. keys 0, 15, 15, 55 and a new key 15 give
      // position 3. Existing fields are compared by their own type's key, not by a resolved one.
      if (((byte[])ContactEntry.getFieldType((byte)ContactEntry.decodeInt(field[1]))[4])[7] > orderKey) 
      {
        fields.insertElementAt(record, i);
        
        preliminaryAddition = false;
      }
    }
  
    // No larger key was found, which includes an empty contact, so the record goes to the end.
    if (preliminaryAddition)
    {
      fields.addElement(record);
    }
    
    if (mark)
    {
      // Kind 1 (add), combined with the contact flag from getContactFlag and 0x40 for a
      // field-level change, stamped with the current time in seconds; applyChange tests the same
      // bits.
      ContactEntry.createTimedChange(this.contactId, record, (byte)(1 | ContactEntry.getContactFlag(this) | 0x40), (int)(System.currentTimeMillis() / 1000l));
      
      ContactEntry.incrementChangeCount();
    }
  }
  
  /**
   * Sets the value of the field with the given index to the given value. 
   */
  public final void setFieldValue(byte[][] record, byte[] value, boolean mark)
  {
    if (record != null)
    {
      // The new value replaces part 2 of the same record object, so the field keeps its id and its
      // position; field order depends only on the type's sort key, not on the value.
      record[2] = value; 
      
      if (mark)
      {
        // Kind 2 (modify); createChange copies the record's parts at this moment, so later edits
        // to the record do not alter the change.
        ContactEntry.createTimedChange(this.contactId, record, (byte)(2 | ContactEntry.getContactFlag(this) | 0x40), (int)(System.currentTimeMillis() / 1000l));
        
        ContactEntry.incrementChangeCount();
      }
    }
  }
  
  /**
   * Removes the field with the given index of the contact. 
   */
  public final void removeField(byte[][] record, boolean deleteReferences, boolean mark)
  {
    // Vector removal matches by array identity, so the record must be the exact object held in
    // fields, e.g. one from findField or getFields; an equal copy is not removed.
    this.fields.removeElement(record);
    
    if (deleteReferences)
    {
      // Drops the reference fields in every listed contact that point at this field of this
      // contact; replaceReferences marks those removals as changes even when mark is false here.
      ContactEntry.replaceReferences(this, record, null);
    }
    
    if (mark)
    {
      // Kind 3 (delete); the change holds the removed record's id, type and data.
      ContactEntry.createTimedChange(this.contactId, record, (byte)(3 | ContactEntry.getContactFlag(this) | 0x40), (int)(System.currentTimeMillis() / 1000l));
      
      ContactEntry.incrementChangeCount();
    }
  }
  
  /**
   * Returns all fields (details) of the contact, optionally only the visible ones. 
   */
  public final Vector getFields(boolean onlyVisible)
  {
    // A type counts as visible when bit 1 of its flags is set. The filtered result is a new
    // vector, while false returns the live vector, which callers can change.
    if (onlyVisible)
    {
      Vector visibleFields = new Vector();
      
      for (int i = 0, c = this.fields.size(); i < c; i++)
      {
        short fieldFlags = ((Short)ContactEntry.getFieldType((byte)ContactEntry.decodeInt(((byte[][])this.fields.elementAt(i))[1]))[3]).shortValue();
        
        if ((fieldFlags & 1) != 0)
        {
          visibleFields.addElement(this.fields.elementAt(i));
        }
      }
      
      return visibleFields;
    }
    
    return this.fields;
  }
  
  /**
   * Returns the record with the given one-byte id, scanning from the end of the field list, or
   * null when no record has that id.
   */
  private byte[][] findField(byte id)
  {
    byte[][] record = null;
    
    for (int i = this.fields.size(); i > 0; i--)
    {
      if ((record = (byte[][])this.fields.elementAt(i - 1))[0][0] == id)
      {
        return record;
      }
    }
    
    return null;
  }
  
  /**
   * Returns the field with the given index. 
   */
  public final byte[][] getField(boolean visibleOnly, int index)
  {
    // The index counts only visible fields, the same list in which indexOfField reports positions.
    return (byte[][])this.getFields(true).elementAt(index);
  }
  
  /**
   * Returns the next unused field id.
   */
  public final byte nextFieldId()
  {
    // Tries -1, -2 and so on down to -127 and returns the first id that no field has; e.g. with
    // ids -1 and -3 present it returns -2. It returns 0 when all 127 ids are taken.
    for (byte i = -1; i > Byte.MIN_VALUE; i--)
    {
      if (this.findField(i) == null)
      {
        return i;
      }
    }
    
    return 0;
  }
  
  /**
   * Creates a new field record with the next free field id of this contact. 
   */
  public final byte[][] createField(byte typeId, byte[] fieldData)
  {
    // The id is free only at this moment: two records created before either is added get the same
    // id, and addField then gives the second one a new id.
    return ContactEntry.createRecord(this.nextFieldId(), typeId, fieldData);
  }
  
  /**
   * Returns all fields (instances/details) of the contact with the given technical type. Optionally, 
   * also fields of referenced inner contacts with the given technical type are returned. 
   */
  public final Vector getFieldsOfType(byte typeId, boolean lookInReferencedContacts)
  {
    // The type id is the first byte of part 1. With lookInReferencedContacts, a reference field
    // (technical type 9) is followed through each referred contact until a non-reference field is
    // reached, and the reference record itself is returned when that field has the wanted type.
    Vector fields = new Vector();
    
    for (int i = 0, c = this.fields.size(); i < c; i++)
    {
      byte[][] record = (byte[][])this.fields.elementAt(i);
      
      byte currentTypeId = 0;
      
      if ((currentTypeId = record[1][0]) == typeId)
      {
        fields.addElement(record);
      }
      else if (lookInReferencedContacts)
      {
        byte technicalType = ((byte[])ContactEntry.getFieldType(currentTypeId)[4])[1];
        
        byte[][] field = record;
        
        while (technicalType == 9)
        {
          int reference = ContactEntry.decodeInt(field[2]);
          
          ContactEntry referredContact = ContactEntry.getContactById(reference >>> 8);
          
          if (referredContact != null)
          {
            field = referredContact.findField((byte)reference);
            
            currentTypeId = field[1][0];

            technicalType = ((byte[])ContactEntry.getFieldType(currentTypeId)[4])[1];
          }
          else
          {
            // A missing contact ends the chain; the field then counts only if typeId is -1.
            currentTypeId = -1;
            
            technicalType = -1;
          }
        }
        
        if (currentTypeId == typeId)
        {
          fields.addElement(record);
        }
      }
    }
    
    return fields;
  }
  
  /**
   * Returns the first field (detail instance) with the given id. 
   */
  public final byte[][] getFirstField(byte typeId, boolean searchInReferredContacts)
  {
    // Returns the earliest match in field order, which is sort key order, or null when the contact
    // has no field of this type.
    Vector fields = null;
    
    if ((fields = this.getFieldsOfType(typeId, false)).size() > 0)
    {
      return (byte[][])fields.elementAt(0);
    }
    
    return null;
  }
  
  /**
   * Returns all field instances that are assigned field type with the given category (e.g. phone number or mail address). 
   * If the recursive flag is set, also field instances that have a field type that is of the wanted category because it is
   * a field with a reference to a contact detail instance that is of the same category are returned. 
   */
  public final Vector getFieldsByCategory(byte category, boolean recursive)
  {
    // The category is the technical type at byte 1 of each definition. Every type of that category
    // is looked up in table order, so the result groups fields by type in that order rather than
    // in the contact's field order.
    Vector fields = new Vector();
    
    for (int i = 0; i < ContactEntry.fieldTypes.length; i++)
    {
      byte currentCategory = ((byte[])ContactEntry.fieldTypes[i][4])[1];
      
      if (currentCategory == category)
      {
        fields = VectorUtil.concatenate(fields, this.getFieldsOfType(((byte[])ContactEntry.fieldTypes[i][4])[0], recursive));
      }
    }

    return fields;
  }

  public final int getId()
  {
    return this.contactId;
  }
  
  /**
   * Checks whether the contact is a group.
   */
  /**
   * True while the contact is in the contact list.
   */
  public final boolean isAvailable()
  {
    // A contact made by createContact or getOrCreateContact is not available until addContact puts
    // it in the list; the own contact is not in the list either.
    return contacts != null && contacts.contains(this);
  }

  public final boolean isGroup()
  {
    byte[][] field = null;
    
    byte metaFlags = 0;
    
    // A contact is a group when its first Flags field (type id 29) has bit 1 set; a contact
    // without a Flags field is not a group.
    if ((field = this.getFirstField((byte)29, false)) != null)
    {
      if (((metaFlags = (byte)ContactEntry.decodeInt(field[2])) & 1) != 0)
      {
        return true;
      }
    }
    
    return false;
  }
  
  public final String toString()
  {
    int counter = 0;
    
    String representation = "";
    
    int fieldCount = 0;
    
    fieldCount = this.fields.size();
    
    Vector fieldsOfType = null;
    
    // The header counts all fields, but the body lists them type by type in fieldTypes order,
    // numbered from 1; a field whose type id has no definition is counted but not listed.
    representation = "======\n" + "Contact " + this.contactId + " (" + fieldCount + " fields)" + (this.isGroup() ? " group" : "") + "\n" + "------\n";
    
    for (int i = 0; i < ContactEntry.fieldTypes.length; i++)
    {
      Object[] fieldDefinition = ContactEntry.fieldTypes[i];
      
      fieldsOfType = this.getFieldsOfType(((byte[])fieldDefinition[4])[0], false);
      
      for (int j = 0, d = fieldsOfType.size(); j < d; j++)
      {
        byte[][] field = (byte[][])fieldsOfType.elementAt(j);
        
        representation += (++counter) + ". " + "(id: " + field[0][0] + ") " + fieldDefinition[0] + ": " + ContactEntry.formatField(field);
      }
    }
    
    return representation;
  }
  
  private static String formatField(byte[][] field)
  {
    String representation = "";
    
    // Chooses the layout by the technical type of the record's type definition and decodes part 2
    // to match. Every branch ends its text with a newline, and a reference prints the referred
    // field through a recursive call.
    Object[] type = ContactEntry.getFieldType((byte)ContactEntry.decodeInt(field[1]));
    
    switch (((byte[])type[4])[1])
    {
      case 1:
      {
        representation += "[numeric] \"" + ContactEntry.decodeString(field[2]) + "\"" + "\n";
        break;
      }
      case 2:
      {
        representation += "[decimal] \"" + ContactEntry.decodeString(field[2]) + "\"" + "\n";
        break;
      }
      case 3:
      {
        representation += "[text] \"" + ContactEntry.decodeString(field[2]) + "\"" + "\n";
        break;
      }
      case 5:
      {
        representation += "[mail] \"" + ContactEntry.decodeString(field[2]) + "\"" + "\n";
        break;
      }
      case 4: 
      {
        String[] numberParts = null;
        
        numberParts = ContactEntry.decodePhone(field[2]);
        
        String typeRepresentation = "unknown";
        
        // Type and flags come back from decodePhone as one-character strings, and firstByte turns
        // them into bytes; 0, 1 and 2 name mobile, land line and fax, and any other value stays
        // "unknown".
        switch (ContactEntry.firstByte(numberParts[3]))
        {
          case 0:
          {
            typeRepresentation = "mobile";
            break;
          }
          case 1:
          {
            typeRepresentation = "land line";
            break;
          }
          case 2:
          {
            typeRepresentation = "fax";
            break;
          }
        }

        // A negative flags byte prints sign-extended, e.g. -128 prints as 0xffffff80.
        representation += "[phone]" + " plain number: \"" + numberParts[0] + "\"" + " slot: \"" + numberParts[1] + "\"" + " type: " + ContactEntry.firstByte(numberParts[3]) + " (" + typeRepresentation + ")" + " flags: " + "0x" + Integer.toHexString(ContactEntry.firstByte(numberParts[2])) + " last invitation: \"" + numberParts[4] + "\"" + "\n";
        
        break;
      }
      case 12: 
      {
        representation += "[integer] \"" + ContactEntry.decodeInt(field[2]) + "\"" + "\n";
        break;
      }
      case 10:
      {
        representation += "[short] \"" + ContactEntry.decodeInt(field[2]) + "\"" + "\n";
        break;
      }
      case 11:
      {
        representation += "[byte] \"" + ContactEntry.decodeInt(field[2]) + "\"" + "\n";
        break;
      }
      case 8:
      {
        String[] dateParts = null;
        
        dateParts = ContactEntry.formatDate(ContactEntry.decodeDate(field[2]));
        
        representation += "[date] " + dateParts[0] + "-" + dateParts[1] + "-" + dateParts[2] + "\n";
      
        break;
      }
      case 6:
      {
        // The options string holds the default value first and then label|value pairs, all
        // separated by tabs. With "0\tFemale|f\tMale|m", a stored "m" gives "Male". A value that
        // matches no pair falls back to the label whose value equals the default, which is null
        // here because no pair has the value "0".
        String selectedValue = ContactEntry.decodeString(field[2]);
                
        String[] options = Util.split((String)type[1], '\t');
        
        String[] pair = null;
        
        String defaultLabel = null;
        
        String selectedLabel = null;
        
        for (int j = 1; j < options.length; j++)
        {
          pair = Util.split(options[j], '|');
          
          if (pair[1].equals(selectedValue))
          {
            selectedLabel = pair[0];
          }
          
          if (pair[1].equals(options[0]))
          {
            defaultLabel = pair[0];
          }
        }

        if (selectedLabel == null)
        {
          selectedLabel = defaultLabel;
        }
        
        representation += "[radio] \"" + selectedLabel + "\" (selected id: \"" + selectedValue + "\")" + "\n";
        
        break;
      }
      case 7:
      {
        String dataRepresentation = "";
        
        dataRepresentation += "data part not implemented";
        
        representation += "[image] " + dataRepresentation + "\n";
        
        break;
      }
      case 9:
      {
        // Part 2 holds the referred contact id shifted left by 8, with the referred field id in
        // the low byte, as makeReference builds it; e.g. 0x000007FE is field -2 of contact 7.
        int reference = ContactEntry.decodeInt(field[2]);

        int referredContactId = reference >>> 8;
        
        int referredFieldId = reference & 255;
        
        ContactEntry referredContact = null;
        
        if ((referredContact = ContactEntry.getContactById(referredContactId)) != null)
        {
          byte[][] referredField = referredContact.findField((byte)referredFieldId);
        
          Object[] referredType = ContactEntry.getFieldType((byte)ContactEntry.decodeInt(referredField[1]));
        
          // The referred field's id is printed by decoding its one-byte part 0 as unsigned, so id
          // -2 prints as 254, unlike field[0][0] in toString.
          representation += "[contact detail reference]" + " (id: " + ContactEntry.decodeInt(referredField[0]) + ") " + referredType[0] + ": " + ContactEntry.formatField(referredField) + "\n";
        }
        else
        {
          representation += "[contact detail reference]" + " unknown contact: " + referredContactId + "\n";
        }
        
        break;
      }
      case 13:
      {
        String[] nameParts = null;
        
        nameParts = ContactEntry.decodeName(field[2]);
        
        representation += "[name] \"" + nameParts[0] + "\" \"" + nameParts[1] + "\" (\"" + nameParts[2] + "\")" + "\n";
        
        break;
      }
      case 14:
      {
        String[] customParts = null;
        
        customParts = ContactEntry.decodeCustomText(field[2]);
        
        representation += "[custom text]" + " titel: \"" + customParts[0] + "\" text: \"" + customParts[1] + "\"" + "\n";
        
        break;
      }  
      default:
      {
        representation += "[unknown technical type] ";
        
        // Unknown technical types print each data byte in hex; negative bytes show sign-extended,
        // e.g. -1 prints as 0xffffffff.
        for (int j = 0; j < field[2].length; j++)
        {
          representation += (("0x" + Integer.toHexString(field[2][j]) + " "));
        }
        
        representation += "\n";
        
        break;
      }
    }
    
    return representation;
  }
  
  /* Class methods ===================================================================================================== */
  
  /**
   * Resets all class variables, whenever a new list of contacts is loaded. 
   */
  public static void initialize()
  {
    // The own contact comes from getOrCreateContact(0) on the new empty list, so it is always a
    // fresh, unlisted contact. The type tables are then replaced by a smaller built-in set and
    // both are sorted by their sort keys, so fields whose types are missing from this set have no
    // definition afterwards.
    ContactEntry.changes = new Vector();

    ContactEntry.contacts = new Vector();
    
    ContactEntry.changesByContact = new Hashtable();
    
    ContactEntry.ownContact = ContactEntry.getOrCreateContact(0);
    
    ContactEntry.fieldTypes = new Object[][] 
                                     { { "Name", "", new Short((short)120), new Short((short)41), new byte[] { 11, 13, 0, 1, 1, 1, 1, 0 } },
                                       { "Phone number private", "", new Short((short)80), new Short((short)1), new byte[] { 13, 4, 11, 0, 10, 0, 10, 15 } },
                                       { "Phone number business", "", new Short((short)80), new Short((short)1), new byte[] { 14, 4, 11, 0, 10, 0, 10, 20 } },
                                       { "E-mail private", "", new Short((short)80), new Short((short)1), new byte[] { 15, 5, 12, 0, 10, 0, 10, 25 } },
                                       { "E-mail business", "", new Short((short)80), new Short((short)1), new byte[] { 16, 5, 12, 0, 10, 0, 10, 30 } },
                                       { "Twitter", "", new Short((short)60), new Short((short)1), new byte[] { 31, 3, 0, 0, 1, 0, 1, 34 } },
                                       { "Contact", "", new Short((short)200), new Short((short)65), new byte[] { 24, 9, 0, 0, 0, 0, 10, 127 } },
                                       { "Number of calls", "", new Short((short)4), new Short((short)0), new byte[] { 25, 10, 0, 0, 0, 0, 10, 127 } },      
                                       { "Number of messages", "", new Short((short)4), new Short((short)0), new byte[] { 26, 10, 0, 0, 0, 0, 10, 127 } },      
                                       { "Contact slot", "", new Short((short)80), new Short((short)0), new byte[] { 27, 3, 0, 0, 0, 0, 1, 127 } },
                                       { "Last selection", "", new Short((short)1), new Short((short)0), new byte[] { 28, 11, 0, 0, 0, 0, 1, 127 } },
                                       { "Flags", "", new Short((short)1), new Short((short)0), new byte[] { 29, 11, 0, 0, 0, 0, 1, 127 } } };
    
    ContactEntry.groupTypes = new Object[][] 
                                    { { "Phone number", new Short((short)0), new byte[] { 11, 20 } },    
                                      { "E-mail", new Short((short)0), new byte[] { 12, 30 } } };
    
    ContactEntry.sortFieldTypes();
    
    ContactEntry.sortGroupTypes();
  }
  
  public static int getChangeCount()
  {
    return ContactEntry.changeCount;
  }
  
  public static void resetChangeCount(int count)
  {
    ContactEntry.changeCount = 0;
  }
  
  private static void incrementChangeCount()
  {
    ContactEntry.changeCount++;
  }
  
  public static Vector getChanges()
  {
    // Returns the live committed list; changes a caller makes to it affect what writeContacts
    // stores.
    return ContactEntry.changes; 
  }
  
  public static Vector getChangesFor(long changesId)
  {
    // Null when no pending list exists for the id.
    return (Vector)ContactEntry.changesByContact.get(new Long(changesId));
  }
  
  public static void addChange(long changesId, byte[][] change)
  {
    // The change is first taken out of the committed list, matched by identity, so that it is held
    // in one place only; it is then appended to the pending list for changesId, which is created
    // on first use.
    ContactEntry.changes.removeElement(change);
    
    Hashtable changesByContact = ContactEntry.changesByContact;
    
    Long key = new Long(changesId);    
    
    Vector changesForContact = null;
    
    if ((changesForContact = (Vector)changesByContact.get(key)) == null)
    {
      changesForContact = new Vector();
    }
    
    changesForContact.addElement(change);
    
    // Putting the vector back matters only for a new list; for an existing list the entry is
    // replaced with itself.
    changesByContact.put(key, changesForContact);
  }
  
  public static void commitChanges(long changesId)
  {
    Vector changesForId = null;
    
    Long key = new Long(changesId);
    
    // Pending changes for the id are appended to the committed list in their order, and the
    // pending entry is then removed; an id without pending changes only triggers the removal.
    if ((changesForId = (Vector)ContactEntry.changesByContact.get(key)) != null)
    {
      for (int i = 0, c = changesForId.size(); i < c; i++)
      {
        ContactEntry.changes.addElement(changesForId.elementAt(i));
      }
    }
    
    ContactEntry.clearChanges(changesId);
  }
  
  public static void clearChanges(long changesId)
  {
    ContactEntry.changesByContact.remove(new Long(changesId));
  }
  
  /**
   * Takes a change record as built by createChange: part 0 is the three-byte contact id, 1 the
   * field id, 2 the type id, 3 the data and 4 the flags. The low four bits pick the kind; 0x20
   * targets the own contact, 0x10 a listed contact, and 0x40 marks a field-level change, while a
   * change without 0x40 acts on the contact as a whole. The direct edits here are unmarked, but
   * removing a listed contact's field or a whole contact still marks the reference removals done
   * by replaceReferences.
   */
  public static boolean applyChange(byte[][] change)
  {
    boolean success = false;
    
    if (change != null)
    {
      byte flags = 0;
      
      ContactEntry currentContact = null;
      
      byte[][] currentField = null;
      
      // the low bits hold the kind of change: 1 = add, 2 = modify, 3 = delete, 4 = change id
      if (((flags = change[4][0]) & 0x0F) == 1)
      {
        if (
              ((flags & 0x20) != 0) && 
              ((flags & 0x40) != 0)
           )
          {
            // Own-contact field add: the field id from the change is kept unless it is 0 or
            // already taken, in which case addField picks a new one.
            ContactEntry.ownContact.addField(ContactEntry.createRecord(change[1][0], change[2][0], change[3]), false);
    
            success = true;
          }
          
          if (((flags & 0x10) != 0) && 
              ((flags & 0x40) != 0)
             )
          {
            // A field add for an unknown contact id first creates and lists that contact, so a
            // field change can be applied before its contact-level add.
            if ((currentContact = ContactEntry.getContactById(ContactEntry.decodeInt(change[0]))) == null)
            {
              ContactEntry.addContact(currentContact = ContactEntry.getOrCreateContact(ContactEntry.decodeInt(change[0])), false);
            }
            
            currentContact.addField(ContactEntry.createRecord(change[1][0], change[2][0], change[3]), false);
            
            if (change[2][0] == 11) // modifying naming fields can change contact sort order
            {
              ContactEntry.setSortFlags(ContactEntry.sortFlags);
            }
            
            success = true;
          }
          
          if (((flags & 0x10) != 0) && 
              ((flags & 0x40) == 0))
          {
            // Contact-level add: lists a contact with the id taken from the change; addContact
            // keeps that id because it is not 0.
            ContactEntry.addContact(currentContact = ContactEntry.getOrCreateContact(ContactEntry.decodeInt(change[0])), false);
            
            success = true;
          }
        }
        else if ((flags & 0x0F) == 2)
        {
          if (((flags & 0x20) != 0) && 
              ((flags & 0x40) != 0))
          {
            // A modify for a field id the contact lacks is applied as an add, so replay does not
            // depend on the add having been applied first.
            if ((currentField = ContactEntry.ownContact.findField(change[1][0])) == null)
            {
              ContactEntry.ownContact.addField(ContactEntry.createRecord(change[1][0], change[2][0], change[3]), false);
            }
            else
            {
              ContactEntry.ownContact.setFieldValue(currentField, change[3], false);
            }
            
            success = true;
          }
          
          if (((flags & 0x10) != 0) && 
              ((flags & 0x40) != 0))
          {
            if ((currentContact = ContactEntry.getContactById(ContactEntry.decodeInt(change[0]))) == null)
            {
              ContactEntry.addContact(currentContact = ContactEntry.getOrCreateContact(ContactEntry.decodeInt(change[0])), false);
            }
            
            if ((currentField = currentContact.findField(change[1][0])) == null)
            {
              currentContact.addField(ContactEntry.createRecord(change[1][0], change[2][0], change[3]), false);
            }
            else
            {
              currentContact.setFieldValue(currentField, change[3], false);
            }
            
            if (change[2][0] == 11) // modifying naming fields can change contact sort order
            {
              ContactEntry.setSortFlags(ContactEntry.sortFlags);
            }
            
            success = true;
          }
        }
        else if ((flags & 0x0F) == 3)
        {
          if (
               ((flags & 0x20) != 0) && 
               ((flags & 0x40) != 0)
             )
          {
            if ((currentField = ContactEntry.ownContact.findField(change[1][0])) != null)
            {
              ContactEntry.ownContact.removeField(currentField, false, false);
              
              success = true;
            }
          }
          
          if (
               ((flags & 0x10) != 0) && 
               ((flags & 0x40) != 0)
             )
          {
            if ((currentContact = ContactEntry.getContactById(ContactEntry.decodeInt(change[0]))) != null)
            {
              if ((currentField = currentContact.findField(change[1][0])) != null)
              {
                currentContact.removeField(currentField, true, false);
                
                success = true;
              }
            }
          }
          
          if (
               ((flags & 0x10) != 0) && 
               ((flags & 0x40) == 0)
             )
          {
            // Contact-level delete: removeContact returns false when no listed contact has the id;
            // otherwise it also removes the reference fields that point at the contact from other
            // contacts.
            success = ContactEntry.removeContact(ContactEntry.getContactById(ContactEntry.decodeInt(change[0])), false);
          }
          
          if (
               ((flags & 0x20) != 0) && 
               ((flags & 0x40) == 0)
             )
          {
            // Deleting the own contact as a whole replaces it with a contact from
            // getOrCreateContact(0).
            ContactEntry.ownContact = ContactEntry.getOrCreateContact(0);

            success = true;
          }
        }
        else if ((flags & 0x0F) == 4)
        {
          if (
               ((flags & 0x20) != 0) && 
               ((flags & 0x40) != 0)
            )
          {
            if ((currentField = ContactEntry.ownContact.findField(change[1][0])) != null)
            {
              // Field id change: the first byte of the data becomes the new field id, while the
              // field keeps its place and value.
              currentField[0][0] = change[3][0];
              
              success = true;
            }
          }
          
          if (
               ((flags & 0x10) != 0) && 
               ((flags & 0x40) != 0)
             )
          {
            if ((currentContact = ContactEntry.getContactById(ContactEntry.decodeInt(change[0]))) != null)
            {
              if ((currentField = currentContact.findField(change[1][0])) != null)
              {
                currentField[0][0] = change[3][0];

                success = true;
              }
            }
          }
          
          if (
               ((flags & 0x10) != 0) && 
               ((flags & 0x40) == 0)
             )
          {
            if ((currentContact = ContactEntry.getContactById(ContactEntry.decodeInt(change[0]))) != null)
            {
              // Contact id change: the data decodes to the new contact id; the list order is
              // unchanged because sorting uses display names.
              currentContact.contactId = ContactEntry.decodeInt(change[3]);

              success = true;
            }
          }
        }
    }
    
    return success;
  }

  /**
   * Returns 0x20 for the own contact and 0x10 for any other contact, the target bits that
   * applyChange tests.
   */
  private static byte getContactFlag(ContactEntry contact)
  {
    byte flag = 0;
    
    if (contact == ownContact)
    {
      flag = 32;
    }
    else
    {
      flag = 16;
    }
    
    return flag;
  }

  public static ContactEntry getOwnContact()
  {
    return ContactEntry.ownContact;
  }
  
  /**
   * Returns all slots.
   */
  public static Vector getContacts()
  {
    return ContactEntry.contacts;
  }

  /**
   * Returns the slot with the given index.
   */
  public static ContactEntry getContact(int index)
  {
    return (ContactEntry)ContactEntry.contacts.elementAt(index);
  }
  
  /**
   * Returns the contact that holds the given field, if any. 
   */
  public static ContactEntry findContactByField(byte[][] field)
  {
    ContactEntry currentSlot = null;

    // Matches by identity of the record array against each listed contact's fields; the own
    // contact is not searched, and null means no listed contact holds the record.
    for (int i = 0, c = ContactEntry.contacts.size(); i < c; i++)
    {
      currentSlot = ContactEntry.getContact(i);
      
      if (currentSlot.fields.contains(field))
      {
        return currentSlot;
      }
    }

    return null;
  }
  
  /**
   * Turns the one-character strings from decodePhone back into a byte, keeping the low eight bits
   * of the char; an empty string gives 0.
   */
  private static byte firstByte(String string)
  {
    if (string.length() > 0)
    {
      return (byte)string.charAt(0);
    }
    else
    {
      return 0;
    }
  }
  
  private static void sortFieldTypes()
  {
    // Sorts by byte 7 of each definition, the sort key, which is also the key addField uses to
    // order a contact's fields.
    sortByKey(ContactEntry.fieldTypes, 4, 7);
  }
  
  private static void sortGroupTypes()
  {
    // Sorts by byte 1 of each group's byte array.
    sortByKey(ContactEntry.groupTypes, 2, 1);
  }
  
  /**
   * Sorts an array containing array values by a given sub array index and a byte key in that sub array.
   */
  private static void sortByKey(Object[][] array, int subArrayIndex, int keyIndex)
  {
    // Bubble sort on the signed byte at [subArrayIndex][keyIndex], in place; only strictly smaller keys swap,
    // so equal keys keep their order.
    if (array.length <= 1)
    {
      return;
    }
    
    boolean sorted = false;
    
    while (!sorted)
    {
      sorted = true;

      for (int i = 1; i < array.length; i++)
      {
        // The comparison is signed, so a key of 127 sorts last and a negative key sorts before 0.
        if (((byte[])array[i][subArrayIndex])[keyIndex] < ((byte[])array[i - 1][subArrayIndex])[keyIndex])
        {
          Object[] item = array[i];
          
          array[i] = array[i - 1];
          
          array[i - 1] = item;
          
          sorted = false;
        }
      }
    }
    
    return;
  }
  
  public static Object[][] getFieldTypes()
  {
    return ContactEntry.fieldTypes;
  }
  
  public static Object[][] getGroupTypes()
  {
    return ContactEntry.groupTypes;
  }
  
  public static void setDefinitions(int version, Object[][] newGroupTypes, Object[][] newFieldTypes)
  {
    // The timestamp is updated on every call, including calls whose tables are not taken.
    ContactEntry.lastModified = (int)(System.currentTimeMillis() / 1000l);
    
    // Both tables are needed and the version must rise; an equal or lower version leaves the
    // current tables in place. The new arrays are sorted in place, so the caller's arrays are
    // reordered too.
    if ((version > ContactEntry.version) && (newGroupTypes != null) && (newFieldTypes != null))
    {
      Object[][] oldGroupTypes = ContactEntry.groupTypes;
      
      Object[][] oldFieldTypes = ContactEntry.fieldTypes;
      
      int oldVersion = ContactEntry.version;
      
      try
      {
        ContactEntry.version = version;
        
        ContactEntry.groupTypes = newGroupTypes;
        
        ContactEntry.fieldTypes = newFieldTypes;
        
        ContactEntry.sortGroupTypes();
        
        ContactEntry.sortFieldTypes();
      }
      catch (Exception e)
      {
        // After an exception while sorting, the previous arrays and version are put back.
        ContactEntry.groupTypes = oldGroupTypes;
        
        ContactEntry.version = oldVersion;
        
        ContactEntry.fieldTypes = oldFieldTypes;
      }
    }
  }
  
  public static Object[] getFieldType(byte id)
  {
    // Linear search from the end by byte 0 of each definition; null when no type has the id. If
    // two definitions share an id, the one later in the table is returned.
    for (int i = ContactEntry.fieldTypes.length; i > 0; i--)
    {
      if (((byte[])ContactEntry.fieldTypes[i - 1][4])[0] == id)
      {
        return ContactEntry.fieldTypes[i - 1];
      }
    }
    
    return null;
  }
  
  public static Vector getFieldTypesByGroup(byte groupId)
  {
    Vector fieldTypesForGroup = new Vector();
    
    for (int i = 0; i < ContactEntry.fieldTypes.length; i++)
    {
      // Byte 2 of a field type names its group; e.g. in the built-in tables, group 11 yields both
      // phone number types.
      if (((byte[])ContactEntry.fieldTypes[i][4])[2] == groupId)
      {
        fieldTypesForGroup.addElement(ContactEntry.fieldTypes[i]);
      }
    }
    
    return fieldTypesForGroup;
  }
  
  public static Vector getFieldTypesFor(ContactEntry contact, byte technicalTypeCategory)
  {
    // Results keep table order, which is sort key order once the table is sorted.
    Vector fieldTypesForContact = new Vector();
    
    Object[][] fieldTypes = ContactEntry.fieldTypes;
    
    for (int i = 0; i < fieldTypes.length; i++)
    {
      short fieldFlags = ((Short)fieldTypes[i][3]).shortValue();
      
      byte currentTechnicalTypeCategory = 0;
      
      currentTechnicalTypeCategory = ((byte[])fieldTypes[i][4])[1];

      // Only visible types of the given technical type (4 phone); with a contact given, only those
      // it can still take per canTakeField.
      if (
           ((fieldFlags & 1) != 0) && 
           ((contact != null ? ContactEntry.canTakeField(contact, fieldTypes[i]) : true)) && 
           (currentTechnicalTypeCategory == technicalTypeCategory)
         )
      {
        fieldTypesForContact.addElement(fieldTypes[i]);
      }
    }
    
    return fieldTypesForContact;
  }

  /**
   * Returns the slot with the given id, if it exists. 
   */
  public static ContactEntry getContactById(int id)
  {
    // Linear search from the end of the list; null when the list is missing or no listed contact
    // has the id, as for the unlisted own contact.
    ContactEntry currentContact = null;
    
    if (ContactEntry.contacts != null)
    {
      for (int i = ContactEntry.contacts.size(); i > 0; i--)
      {
        currentContact = (ContactEntry)ContactEntry.contacts.elementAt(i - 1);
        
        if (currentContact.contactId == id)
        {
          return currentContact;
        }
      }
    }
    
    return null;
  }

  /**
   * Allocates a new contact id.
   */
  public static int allocateId(boolean use)
  {
    // Returns the smallest id from 1 to 510 that no listed contact has and that allocateId(true)
    // has not reserved; e.g. with contacts 1 and 2 listed and 3 reserved, it returns 4. With use =
    // false nothing is reserved, so the same id comes back until a contact takes it. Returns 0
    // when all ids are taken.
    Integer integerId = null;
    
    for (int i = 1; i < 511; i++)
    {
      integerId = new Integer(i);
      
      if (
            (ContactEntry.getContactById(i) == null) && 
            !ContactEntry.usedIds.contains(integerId)
         )
      {
        if (use)
        {
          ContactEntry.usedIds.addElement(integerId);
        }
        
        return i;
      }
    }
    
    return 0;
  }
  
  public static void resetUsedIds()
  {
    // Frees all reservations; afterwards only listed contacts limit which ids allocateId returns.
    ContactEntry.usedIds = new Vector();
  }

  /**
   * Creates a new slot. Each slot will have a unique id. 
   */
  public static ContactEntry createContact()
  {
    // The contact is not listed and its id is not reserved, so it must be passed to addContact
    // before the next createContact, or both get the same id; returns null when no id is free.
    int id = 0;
    
    if ((id = ContactEntry.allocateId(false)) != 0)
    {
      return ContactEntry.getOrCreateContact(id);
    }
    else
    {
      return null;
    }
  }
  
  /**
   * Returns the listed contact with this id, or a new unlisted contact with no fields.
   */
  public static ContactEntry getOrCreateContact(int contactId)
  {
    ContactEntry contact = null;
    
    if ((contact = ContactEntry.getContactById(contactId)) == null)
    {
      contact = new ContactEntry(contactId);
    }
    
    return contact;
  }

  /**
   * Adds a new slot to the slot list. If necessary, an id is assigned. The slot is added in sorted order. 
   */
  public static int addContact(ContactEntry contact, boolean mark)
  {
    // A contact without an id gets one here; if no id is free, the id stays 0 and -1 is returned.
    if (contact.contactId == 0)
    {
      contact.contactId = ContactEntry.allocateId(false);
    }
    
    if (contact.contactId != 0)
    {
      if (mark)
      {
        // Contact-level add change: 17 is kind 1 with 0x10 and without the field bit 0x40.
        ContactEntry.createTimedChange(contact.contactId, ContactEntry.EMPTY_RECORD, (byte)17, (int)(System.currentTimeMillis() / 1000l));
        
        ContactEntry.incrementChangeCount();
      }
      
      // The list holds at most 500 contacts; at that size the contact is not added and -1 is
      // returned, even when a marked change was already built above.
      if (ContactEntry.contacts.size() < 500)
      {
        return ContactEntry.insertSorted(ContactEntry.contacts, contact);
      }
    }
    
    return -1;
  }
  
  /**
   * Returns the visible fields of 'from' that are not in 'into' and can't be added to 'into'.
   */
  public static Vector getMissingFields(ContactEntry into, ContactEntry from)
  {
    // Collects the visible fields of 'from' that mergeContact would drop: those with no equal
    // field in 'into' according to indexOfField, not of type id 11, and beyond what 'into' can
    // take according to canTakeField. Name fields are left out because mergeContact skips them.
    Vector missingFields = new Vector();
    
    byte[][] currentField = null;
    
    Vector fromContent = from.getFields(true);

    for (int j = 0, f = fromContent.size(); j < f; j++)
    {
      currentField = (byte[][])fromContent.elementAt(j);
      
      if (
          (ContactEntry.indexOfField(into, currentField) < 0) &&
          (currentField[1][0] != 11) &&
          !ContactEntry.canTakeField(into, ContactEntry.getFieldType(currentField[1][0]))
         )
      {
        missingFields.addElement(currentField);
      }
    }
    
    return missingFields;
  }
  
  /**
   * Merges the contact 'from' into the contact 'into' and removes 'from'. Returns whether all fields could be merged.
   */
  public static boolean mergeContact(ContactEntry into, ContactEntry from)
  {
    // Only visible fields are merged, and Name fields (type 11) are skipped, so 'into' keeps its
    // own name.
    boolean allFieldsMerged = true;
    
    byte[][] currentField = null;
    
    int indexInInto = 0;
    
    Vector fromContent = from.getFields(true);

    for (int j = 0, f = fromContent.size(); j < f; j++)
    {
      currentField = (byte[][])fromContent.elementAt(j);
      
      if (currentField[1][0] != 11)
      {
        // A field is added as a copy when 'into' has no equal field and can take another field of
        // its type; a field that 'into' already has also clears allFieldsMerged.
        if (
            (ContactEntry.indexOfField(into, currentField) < 0) &&
            ContactEntry.canTakeField(into, ContactEntry.getFieldType(currentField[1][0]))
           )
        {
          // regular addition
          into.addField(ContactEntry.cloneRecord(currentField), true);
        }
        else
        {
          allFieldsMerged = false;
        }
        
        // The lookup runs again after the addition, so it finds both a newly added copy and an
        // equal field that was already present; the index counts visible fields, matching
        // getField(true, ...).
        if ((indexInInto = ContactEntry.indexOfField(into, currentField)) >= 0)
        {
          // replace all references to fields of 'from' by references to the matching field in 'into'
          ContactEntry.replaceReferences(from, currentField, ContactEntry.makeReference(into, into.getField(true, indexInInto)));
        }
      }
    }
    
    // Removing 'from' last also removes any remaining references to it in listed contacts, such as
    // those to fields that were not merged, and records the contact deletion as a marked change.
    ContactEntry.removeContact(from, true);
    
    return allFieldsMerged;
  }
  
  /**
   * Two fields match when they share a type id, or when both types have technical type 4 or 5
   * (phone or mail), and their getFieldDisplayValue texts are equal; e.g. a private and a business
   * phone with the same number match. Returns the index among the visible fields of 'into', or -1.
   */
  private static int indexOfField(ContactEntry into, byte[][] field)
  {
    Vector intoFields = into.getFields(true);
    
    for (int k = 0, c = intoFields.size(); k < c; k++)
    {
      byte[][] intoField = (byte[][])intoFields.elementAt(k);

      boolean sameFieldType = false;
      
      boolean sameCategory = false;
      
      boolean sameValue = false;
      
      if (field[1][0] == intoField[1][0])
      {
        sameFieldType = true;
      }
      else
      {
        byte fromCategory = 0;
        
        byte intoCategory = 0;
        
        fromCategory = ((byte[])ContactEntry.getFieldType(field[1][0])[4])[1];
        
        intoCategory = ((byte[])ContactEntry.getFieldType(intoField[1][0])[4])[1];
        
        if (
            (fromCategory == intoCategory) && 
            ((fromCategory == 4) || (fromCategory == 5))
           )
        {
          sameCategory = true;
        }
      }
      
      if (sameFieldType || sameCategory)
      {
        if (ContactEntry.getFieldDisplayValue(field).equals(ContactEntry.getFieldDisplayValue(intoField)))
        {
          sameValue = true;
        }
      }
      
      if (sameValue)
      {
        return k;
      }
    }
    
    return -1;
  }
  
  /**
   * Replaces all references to the given reference of the given contact. A reference with the new content is added for all detail field instances that
   * previously referenced the contact and that are not the new (replacement) reference field instance. 
   */
  private static void replaceReferences(ContactEntry contact, byte[][] reference, byte[][] newReference)
  {
    // Walks each listed contact's reference fields (technical type 9) and takes those that point
    // at 'contact' and, when 'reference' is given, at its field id. Each one is removed as a
    // marked change and, when newReference is given, replaced by a marked copy; a copy of a
    // makeReference record has id 0, so addField gives it a free id. The own contact is not
    // searched.
    ContactEntry currentContact = null;
    
    Vector fields = null;
    
    byte[][] field = null;
    
    int referenceInfo = 0;
    
    int referredContactId = 0;
    
    int referredFieldId = 0;
    
    for (int i = 0, c = ContactEntry.contacts.size(); i < c; i++)
    {
      currentContact = ContactEntry.getContact(i);

      fields = currentContact.getFieldsByCategory((byte)9, false);
      
      for (int j = 0, d = fields.size(); j < d; j++)
      {
        field = (byte[][])fields.elementAt(j);
        
        referenceInfo = ContactEntry.decodeInt(field[2]);
        
        referredContactId = referenceInfo >>> 8;
        
        // Casting to byte keeps the low eight bits as a signed field id, matching the signed ids
        // in part 0; e.g. 0xFE gives -2.
        referredFieldId = (byte)referenceInfo;
        
        if (
             (referredContactId == contact.contactId) && 
             ((reference == null) || (referredFieldId == reference[0][0]))      
           )
        {
          currentContact.removeField(field, false, true);
          
          if (newReference != null)
          {
            currentContact.addField(ContactEntry.cloneRecord(newReference), true);
          }
        }
      }
    }
  }
  
  /**
   * Removes a slot.
   */
  public static boolean removeContact(ContactEntry contact, boolean mark)
  {
    if (contact != null)
    {
      // References to the contact are removed while it is still listed, so references it holds to
      // itself are found as well; a null field removes references to any of its fields.
      ContactEntry.replaceReferences(contact, null, null);
      
      ContactEntry.contacts.removeElement(contact);
      
      if (mark)
      {
        // 19 is kind 3 (delete) with 0x10 and without the field bit.
        ContactEntry.createTimedChange(contact.contactId, ContactEntry.EMPTY_RECORD, (byte)19, (int)(System.currentTimeMillis() / 1000l));
        
        ContactEntry.incrementChangeCount();
      }
      
      return true;
    }
    else
    {
      return false;
    }
  }
  
  /**
   * Marks all fields of the given contact as changed. 
   */
  public static void markFieldsChanged(ContactEntry contact)
  {
    // Builds an add change for every field, hidden fields included; each change gets its own
    // timestamp and is counted in changeCount.
    Vector fields = contact.getFields(false);
    
    for (int i = 0, c = fields.size(); i < c; i++)
    {
      ContactEntry.createTimedChange(contact.contactId, (byte[][])fields.elementAt(i), (byte)(1 | ContactEntry.getContactFlag(contact) | 0x40), (int)(System.currentTimeMillis() / 1000l));
      
      ContactEntry.incrementChangeCount();
    }
  }
  
  /**
   * Inserts a given slot into a sorted vector of slots. The sorting is in ascending order. 
   */
  private static int insertSorted(Vector slots, ContactEntry contact)
  {
    // Linear scan: the contact goes before the first element that compares greater, so it lands
    // after elements that compare equal; e.g. inserting "bob" into "anna", "carl" returns 1. When
    // no element is greater, including an empty vector, the contact is appended and the old size
    // is returned.
    int insertionIndex = 0;

    int count = slots.size();

    if (count != 0)
    {
      boolean insertionDone = false;
      
      for (int i = 0; (i < count) && (!insertionDone); i++)
      {
        if (ContactEntry.compareContacts((ContactEntry)slots.elementAt(i), contact) > 0)
        {
          slots.insertElementAt(contact, i);

          insertionDone = true;
        }
        else
        {
          insertionIndex++;
        }
      }
    }
    
    if (insertionIndex == count)
    {
      slots.addElement(contact);
    }
    
    return insertionIndex;
  }
  
  /**
   * Sets the sort flags to the given sort flags and resorts the existing contact list. 
   */
  public static void setSortFlags(byte flags)
  {
    // Rebuilds the list by inserting every contact into a new vector and then swaps that vector
    // in; a vector obtained from getContacts before the call keeps the old order and no longer
    // receives updates.
    ContactEntry.sortFlags = flags;
    
    Vector sortedContacts = new Vector();
    
    ContactEntry contact = null;
    
    for (int j = 0, e = ContactEntry.contacts.size(); j < e; j++)
    {
      contact = (ContactEntry)ContactEntry.contacts.elementAt(j);

      ContactEntry.insertSorted(sortedContacts, contact);
    }
    
    ContactEntry.contacts = sortedContacts;
  }
  
  /**
   * Compares one contact with another contact. 
   */
  public static int compareContacts(ContactEntry a, ContactEntry b)
  {
    // Groups and other contacts are kept apart only when sortFlags is non-zero and exactly one of
    // the two is a group, and ±1000 then decides before any name. Otherwise display names are
    // compared case-insensitively through toLowerCase.
    if ((ContactEntry.sortFlags != 0) && (a.isGroup() != b.isGroup()))
    {
      if ((((ContactEntry.sortFlags & 2) != 0) && !a.isGroup()) || (((ContactEntry.sortFlags & 1) != 0) && a.isGroup()))
      {
        return -1000;
      }
      else
      {
        return 1000;
      }
    }
    
    return a.getDisplayName().toLowerCase().compareTo(b.getDisplayName().toLowerCase());
  }
  
  public static byte[][] createRecord(byte id, byte typeId, byte[] data)
  {
    // Parts 0 and 1 are single bytes and part 3 is a single 0 byte; part 2 keeps the given array
    // itself, so later changes to that array show in the record.
    byte[][] field = new byte[4][];
    
    field[0] = ContactEntry.encodeInt(id, 1);
    
    field[1] = ContactEntry.encodeInt(typeId, 1);
    
    field[2] = data;
    
    field[3] = ContactEntry.encodeInt(0, 1);
    
    return field;
  }
  
  private static byte[][] createTimedChange(int id, byte[][] record, byte metaData, int creationTime)
  {
    // Adds part 5, the time as a four-byte value; applyChange does not read it.
    byte[][] change = createChange(id, record, metaData);
    
    change[5] = ContactEntry.encodeInt(creationTime, 4);
    
    return change;
  }
  
  public static byte[][] createChange(int id, byte[][] record, byte metaData)
  {
    // Part 0 takes the low three bytes of the contact id, which covers the ids up to 510 from
    // allocateId. Parts 1 to 3 copy the record's id, type and data, so the change keeps the values
    // it was made with; with a null record they stay null, and part 5 stays null unless
    // createTimedChange fills it.
    byte[][] change = new byte[6][];
    
    change[0] = ContactEntry.encodeInt(id, 3);
    
    if (record != null)
    {
      change[1] = new byte[record[0].length];
      
      change[2] = new byte[record[1].length];
      
      change[3] = new byte[record[2].length];
      
      System.arraycopy(record[0], 0, change[1], 0, record[0].length);
      
      System.arraycopy(record[1], 0, change[2], 0, record[1].length);
      
      System.arraycopy(record[2], 0, change[3], 0, record[2].length);
    }
    
    change[4] = ContactEntry.encodeInt(metaData, 1);
    
    return change;
  }
  
  public static byte[] encodeInt(int value, int length)
  {
    // Writes the low 'length' bytes of value, most significant first, and drops the higher bytes;
    // e.g. 0x012345 with length 3 gives 01 23 45, and -1 with length 1 gives FF.
    byte[] data = new byte[length];
    
    for (int i = length, k = 0; i > 0; k++)
    {
      data[k] = (byte)(value >>> (8 * (--i)));
    }
    
    return data;
  }
  
  /**
   * Produces the DataOutputStream writeUTF form, a two-byte length followed by modified UTF-8,
   * which decodeString reads back. Any exception, such as one for a null string or a string too
   * long for the length prefix, leaves the result null.
   */
  public static byte[] encodeUtf(String value)
  {
    byte[] data = null;
    
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      
      DataOutputStream dos = new DataOutputStream(bos); 
      
      try
      {
        dos.writeUTF(value);
        
        dos.flush();
      }
      finally
      {
        dos.close();
      }
      
      data = bos.toByteArray();
      
      bos.close();
    }
    catch (Exception e)
    {
    }
    
    return data;
  }
  
  /**
   * Writes three writeUTF strings in the order decodeName reads them: first name, last name,
   * nickname; the result is null on failure.
   */
  public static byte[] encodeName(String firstName, String lastName, String nickname)
  {
    byte[] data = null;
    
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      
      DataOutputStream dos = new DataOutputStream(bos); 
      
      try
      {
        dos.writeUTF(firstName);
        
        dos.writeUTF(lastName);
        
        dos.writeUTF(nickname);
        
        dos.flush();
      }
      finally
      {
        dos.close();
      }
      
      data = bos.toByteArray();
      
      bos.close();
    }
    catch (Exception e)
    {
    }
    
    return data;
  }
  
  /**
   * Writes the title and then the text, as decodeCustomText reads them; getFieldDisplayValue shows
   * only the title.
   */
  public static byte[] encodeCustomText(String title, String text)
  {
    byte[] data = null;
    
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      
      DataOutputStream dos = new DataOutputStream(bos); 
      
      try
      {
        dos.writeUTF(title);
        
        dos.writeUTF(text);
        
        dos.flush();
      }
      finally
      {
        dos.close();
      }
      
      data = bos.toByteArray();
      
      bos.close();
    }
    catch (Exception e)
    {
    }
    
    return data;
  }
  
  /**
   * Layout read by decodePhone: two strings, two bytes, one string. flags is written
   * before type, so decodePhone returns flags at index 2 and type at index
   * 3.
   */
  public static byte[] encodePhone(String number, String slotName, byte type, byte flags, String lastInvitation)
  {
    byte[] data = null;
    
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      
      DataOutputStream dos = null; 
      
      try
      {
        dos = new DataOutputStream(bos); 
        
        dos.writeUTF(number);
        
        dos.writeUTF(slotName);
        
        dos.writeByte(flags);
        
        dos.writeByte(type);
        
        dos.writeUTF(lastInvitation);
        
        dos.flush();
      }
      finally
      {
        dos.close();
      }
      
      data = bos.toByteArray();
      
      bos.close();
    }
    catch (Exception e)
    {
    }
    
    return data;
  }
  
  /**
   * Four bytes: the year as a short, then month and day as single bytes, in the order decodeDate
   * reads them.
   */
  public static byte[] encodeDate(short year, byte month, byte day)
  {
    byte[] data = null;
    
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      
      DataOutputStream dos = null; 
      
      try
      {
        dos = new DataOutputStream(bos); 
        
        dos.writeShort(year);
        
        dos.writeByte(month);
        
        dos.writeByte(day);
        
        dos.flush();
      }
      finally
      {
        dos.close();
      }
      
      data = bos.toByteArray();
      
      bos.close();
    }
    catch (Exception e)
    {
    }
    
    return data;
  }
  
  /**
   * Reads the bytes as an unsigned big-endian number; e.g. 01 02 gives 258 and FF gives 255, which
   * is why a one-byte negative id needs a (byte) cast before it is compared. A null array gives 0.
   */
  public static int decodeInt(byte[] data)
  {
    int value = 0;
    
    if (data != null)
    {
      for (int i = data.length, k = 0; i > 0; k++)
      {
        value |= ((data[k] & 255) << (8 * (--i)));
      }
    }
    
    return value;
  }
  
  /**
   * Returns year, month and day; a null array gives zeros, and data too short for all three leaves
   * zeros in the parts that were not read.
   */
  public static int[] decodeDate(byte[] data)
  {
    int[] date = new int[3];
    
    if (data != null)
    {
      ByteArrayInputStream bis = null;
      
      DataInputStream dis = null;
      
      try
      {
        bis = new ByteArrayInputStream(data);
        
        dis = new DataInputStream(bis);
        
        date[0] = dis.readShort();
        
        date[1] = dis.readByte();
        
        date[2] = dis.readByte();
      }
      catch (Exception e)
      {
      }
      finally
      {
        try
        {
          bis.close();
        }
        catch (Exception e2) 
        {
        }
        
        try
        {
          dis.close();
        }
        catch (Exception e2) 
        {
        }
      }
    }
    
    return date;
  }
  
  /**
   * Pads the year to four digits and the month and day to two; e.g. year 45, month 7 and day 1
   * become "0045", "07" and "01".
   */
  public static String[] formatDate(int[] intDate)
  {
    String[] date = new String[3];
    
    date[0] = "" + intDate[0];
    date[1] = "" + intDate[1];
    date[2] = "" + intDate[2];
    
    while (date[0].length() < 4)
    {
      date[0] = '0' + date[0];
    }
    
    if (date[1].length() < 2)
    {
      date[1] = '0' + date[1];
    }

    if (date[2].length() < 2)
    {
      date[2] = '0' + date[2];
    }
    
    return date;
  }
  
  /**
   * Reads one writeUTF string; returns null for a null array or for data that does not hold a
   * complete string.
   */
  public static String decodeString(byte[] data)
  {
    String decoded = null;
    
    if (data != null)
    {
      ByteArrayInputStream bis = null;
      
      DataInputStream dis = null;
      
      try
      {
        bis = new ByteArrayInputStream(data);
        
        dis = new DataInputStream(bis);
        
        decoded = dis.readUTF();
      }
      catch (Exception e)
      {
      }
      finally
      {
        try
        {
          bis.close();
        }
        catch (Exception e2) 
        {
        }
        
        try
        {
          dis.close();
        }
        catch (Exception e2) 
        {
        }
      }
    }
    
    return decoded;
  }
  
  /**
   * Reads the layout written by encodePhone into five strings: number, slot name, flags, type and
   * last invitation. Each byte is stored as a single char; a negative byte becomes a char above
   * 0xFF00, and firstByte or a (byte) cast gives the byte back. Any read failure makes the whole
   * result null.
   */
  public static String[] decodePhone(byte[] data)
  {
    String[] array = null;
    
    if (data != null)
    {
      ByteArrayInputStream bis = null;
      
      DataInputStream dis = null;
      
      try
      {
        bis = new ByteArrayInputStream(data);
        
        dis = new DataInputStream(bis);
        
        String number = dis.readUTF();
        
        String slotName = dis.readUTF();
        
        byte flags = dis.readByte();
        
        byte type = dis.readByte();
        
        String lastInvitation = dis.readUTF();
        
        array = new String[5];
        
        array[0] = number;
        array[1] = slotName;
        array[2] = "" + ((char)flags);
        array[3] = "" + ((char)type);
        array[4] = lastInvitation;
      }
      catch (Exception e)
      {
      }
      finally
      {
        try
        {
          bis.close();
        }
        catch (Exception e2) 
        {
        }
        
        try
        {
          dis.close();
        }
        catch (Exception e2) 
        {
        }
      }
    }
    
    return array;
  }
  
  /**
   * Returns three strings in encodeName order, or null if any of them cannot be read; formatName
   * turns null into an empty name.
   */
  public static String[] decodeName(byte[] data)
  {
    String[] array = null;
    
    if (data != null)
    {
      ByteArrayInputStream bis = null;
      
      DataInputStream dis = null;
      
      try
      {
        bis = new ByteArrayInputStream(data);
        
        dis = new DataInputStream(bis);
        
        String prename = dis.readUTF();
        
        String name = dis.readUTF();
        
        String nickname = dis.readUTF();
        
        array = new String[3];
        
        array[0] = prename;
        array[1] = name;
        array[2] = nickname;
      }
      catch (Exception e)
      {
      }
      finally
      {
        try
        {
          bis.close();
        }
        catch (Exception e2) 
        {
        }
        
        try
        {
          dis.close();
        }
        catch (Exception e2) 
        {
        }
      }
    }
    
    return array;
  }
  
  /**
   * Returns the title and the text, or null when either cannot be read.
   */
  public static String[] decodeCustomText(byte[] data)
  {
    String[] array = null;
    
    if (data != null)
    {
      ByteArrayInputStream bis = null;
      
      DataInputStream dis = null;
      
      try
      {
        bis = new ByteArrayInputStream(data);
        
        dis = new DataInputStream(bis);
        
        String title = dis.readUTF();
        
        String text = dis.readUTF();
        
        array = new String[2];
        
        array[0] = title;
        array[1] = text;
      }
      catch (Exception e)
      {
      }
      finally
      {
        try
        {
          bis.close();
        }
        catch (Exception e2) 
        {
        }
        
        try
        {
          dis.close();
        }
        catch (Exception e2) 
        {
        }
      }
    }
    
    return array;
  }
  
  public static void writeContacts(DataOutputStream output) throws IOException
  {
    // A missing own contact is created first, so the stream always starts with a contact.
    if (ContactEntry.ownContact == null)
    {
      ContactEntry.ownContact = ContactEntry.getOrCreateContact(0);
    }
    
    ContactEntry.writeContact(ContactEntry.ownContact, output);
    
    Vector changes = ContactEntry.changes;
    
    Hashtable changesByContact = ContactEntry.changesByContact;

    int committedCount = 0;
    
    int pendingCount = 0;

    Enumeration changeLists = null;
    
    Vector changeList = null;
    
    committedCount = changes == null ? 0 : changes.size();
    
    // The pending lists are counted first so the total can be written before the records; the
    // table does not change between this pass and the writing pass.
    if (changesByContact != null)
    {
      for (changeLists = changesByContact.elements(); changeLists.hasMoreElements(); )
      {
        pendingCount += (((Vector)changeLists.nextElement())).size();
      }
    }

    output.writeInt(committedCount + pendingCount);
    
    // On reload, readChanges puts all of these records into the committed list, so pending changes
    // come back as committed ones.
    for (int i = 0; i < committedCount; i++)
    {
      ContactEntry.writeRecord((byte[][])changes.elementAt(i), output);
    }
    
    if (changesByContact != null)
    {
      for (changeLists = changesByContact.elements(); changeLists.hasMoreElements(); )
      {
        changeList = ((Vector)changeLists.nextElement());
        
        for (int k = 0, c = changeList.size(); k < c; k++)
        {
          ContactEntry.writeRecord((byte[][])changeList.elementAt(k), output);
        }
      }
    }    
    
    output.writeInt(ContactEntry.lastModified);
    
    output.writeInt(ContactEntry.version);
    
    output.writeByte(ContactEntry.groupTypes.length);
    
    byte[] data = null;
    
    // Each group is written as its UTF name, the short, then a length byte and the bytes, the
    // layout readDefinitions expects.
    for (int i = 0; i < ContactEntry.groupTypes.length; i++)
    {
      output.writeUTF((String)ContactEntry.groupTypes[i][0]);
      
      output.writeShort(((Short)ContactEntry.groupTypes[i][1]).shortValue());
      
      data = (byte[])ContactEntry.groupTypes[i][2];
      
      output.writeByte(data.length);
      
      output.write(data);
    }
    
    output.writeByte(ContactEntry.fieldTypes.length);
    
    // Each field type is written as its UTF name, its UTF options, two shorts for size and flags,
    // then a length byte and the definition bytes.
    for (int i = 0; i < ContactEntry.fieldTypes.length; i++)
    {
      output.writeUTF((String)ContactEntry.fieldTypes[i][0]);
      
      output.writeUTF((String)ContactEntry.fieldTypes[i][1]);
      
      output.writeShort(((Short)ContactEntry.fieldTypes[i][2]).shortValue());
      
      output.writeShort(((Short)ContactEntry.fieldTypes[i][3]).shortValue());
      
      data = (byte[])ContactEntry.fieldTypes[i][4];
      
      output.writeByte(data.length);
      
      output.write(data);
    }
    
    int contactsPage = 15;
    
    int contactListSize = ContactEntry.contacts.size();
    
    // Pages of 15 contacts, rounded up: e.g. 30 contacts give 2 pages, 31 give 3, and an empty
    // list gives 0.
    int contactListSizeInPages = contactListSize / contactsPage + (contactListSize % contactsPage == 0 ? 0 : 1);
    
    // readContacts stores this short in extraShortA and the page count in storedPageCount.
    output.writeShort(9);
    
    output.writeShort(contactListSizeInPages);
    
    output.writeInt(ContactEntry.changeCount);
  }
  
  /**
   * The version of the stored data selects the layout. From 11 on the stream starts with the own
   * contact; below 12 the contact list follows inline, in the legacy layout below 11 and through
   * readContactList at 11. From 11 on the changes and type tables come next, from 12 on two
   * shorts, and from 16 on the change count; from 12 on the contact list is not read here.
   */
  public static void readContacts(DataInputStream input, int version) throws IOException
  {
    if (version >= 11)
    {
      ContactEntry.ownContact = ContactEntry.readContact(input);
    }
    
    if (version < 12)
    {
      // The old list is dropped before Util.gc(true) is called, and a new one is built below.
      ContactEntry.contacts = null;
      
      Util.gc(true);
      
      if (version < 11)
      {
        // Legacy data: initialize resets all lists, the own contact and the type tables, and
        // contacts are then rebuilt field by field from the old layout.
        ContactEntry.initialize();
      
        ContactEntry currentContact = null;
        
        input.readShort();
        
        byte[][] currentField = null;
      
        String infoText = null;
        
        int fieldFlags = 0;
        
        int lastSelectionIndex = 0;
        
        // createContact does not reserve the id, so each contact is listed by addContact at the
        // end of its pass, before the next createContact runs.
        for (int i = input.readInt(); i > 0; i--)
        {
          currentContact = ContactEntry.createContact();

          input.readShort();
        
          String name = input.readUTF();

          infoText = input.readUTF();
          
          fieldFlags = input.readByte();
          
          lastSelectionIndex = (version >= 3 ? input.readByte() : 0);
          
          // The old single name becomes the last name of a Name field with an empty first name and
          // nickname.
          currentContact.addField(currentContact.createField((byte)11, ContactEntry.encodeName("", name, "")), false);
          
          currentContact.addField(currentContact.createField((byte)27, ContactEntry.encodeUtf(infoText)), false);
          
          currentContact.addField(currentContact.createField((byte)29, ContactEntry.encodeInt(fieldFlags, 1)), false);
          
          currentContact.addField(currentContact.createField((byte)28, ContactEntry.encodeInt(lastSelectionIndex, 1)), false);
          
          // new in version 6
          if (version >= 6)
          {
            byte counterCount = 0;
            
            // The counter count byte tells how many shorts follow: with one, only the call counter
            // is read; with two, the message counter is read as well.
            if ((counterCount = input.readByte()) >= 1)
            {
              currentContact.addField(currentContact.createField((byte)25, ContactEntry.encodeInt(input.readShort(), 2)), false);
            }
            
            if (counterCount >= 2)
            {
              currentContact.addField(currentContact.createField((byte)26, ContactEntry.encodeInt(input.readShort(), 2)), false);
            }
          }
          
          byte numberOfDetails = 0;
          
          // Each old number entry is read in full, including the parts that are skipped, so the
          // stream stays positioned at the next entry.
          for (numberOfDetails = input.readByte(); numberOfDetails > 0; numberOfDetails--)
          {
            String numberName = input.readUTF();
            input.readUTF();
            byte numberFlags = input.readByte();
            String mappingSms = input.readUTF();
            input.readShort();
            input.readByte();
            String newSms = input.readUTF();
            
            byte phoneType = 0;
            
            // Value 2 makes a type 14 field with phone type 1; 3 is stored as 2 in a type 13
            // field; other values go unchanged into type 13.
            if ((phoneType = input.readByte()) == 2)
            {
              // The old third string becomes the slot name, and the old fourth string the last
              // invitation, of the new phone record.
              currentField = currentContact.createField((byte)14, ContactEntry.encodePhone(numberName, mappingSms, (byte)1, numberFlags, newSms));
            }
            else
            {
              if (phoneType == 3)
              {
                phoneType = 2;
              }
              
              currentField = currentContact.createField((byte)13, ContactEntry.encodePhone(numberName, mappingSms, phoneType, numberFlags, newSms));
            }
            
            currentContact.addField(currentField, false);
          }
        
          byte numberOfMails = 0;
          
          // Each old mail entry holds an address followed by two bytes that are skipped.
          for (numberOfMails = input.readByte(); numberOfMails > 0; numberOfMails--)
          {
            String mailAddress = input.readUTF();
            input.readByte();
            input.readByte();
            
            currentContact.addField(currentContact.createField((byte)15, ContactEntry.encodeUtf(mailAddress)), false);
          }
          
          ContactEntry.addContact(currentContact, false);
        }
      }
      else
      {
        ContactEntry.readContactList(input, version);
      }
    }
    
    if (version >= 11)
    {
      // The old committed list is dropped before Util.gc(true); readChanges also reads the type
      // tables and stores the changes itself.
      ContactEntry.changes = null;

      Util.gc(true);
      
      ContactEntry.changes = ContactEntry.readChanges(input);
    }
    
    // new in version 12
    if (version >= 12)
    {
      extraShortA = input.readShort();
      storedPageCount = input.readShort();
    }
    
    // new in version 16
    if (version >= 16)
    {
      ContactEntry.changeCount = input.readInt();
    }
  }
  
  /**
   * Re-adds the fields of all contacts so that they are in sorted order.
   */
  public static void resortFields()
  {
    // Rebuilds each listed contact's fields by re-adding them unmarked with addField, which orders
    // them by the current sort keys and gives a field with id 0 or a duplicate id a new one.
    // Fields are re-added from last to first, so fields with equal keys end up in the reverse of
    // their previous order. The own contact is not resorted.
    if (ContactEntry.contacts == null)
    {
      ContactEntry.contacts = new Vector();
    }
    
    Vector fields = null;
    
    byte[][] field = null;
    
    ContactEntry contact = null;
    
    for (int j = ContactEntry.contacts.size(); j > 0; j--)
    {
      contact = ContactEntry.getContact(j - 1);
      
      fields = contact.fields;
      
      // The vector is replaced before re-adding, because addField inserts into contact.fields.
      contact.fields = new Vector();
      
      for (int k = fields.size(); k > 0; k--)
      {
        field = (byte[][])fields.elementAt(k - 1);
        
        contact.addField(field, false);
      }
    }
  }
  
  /**
   * Returns the flags byte of a phone record (technical type 4), or 0 for any other record.
   */
  public static byte getPhoneFlags(byte[][] record)
  {
    byte flags = 0;
    
    if (ContactEntry.isPhoneField(record))
    {
      flags = (byte)ContactEntry.decodePhone(record[2])[2].charAt(0);
    }
    
    return flags;
  }
  
  /**
   * Returns decodePhone's five strings for a phone record, or null for any other record.
   */
  public static String[] getPhoneParts(byte[][] record)
  {
    if (ContactEntry.isPhoneField(record))
    {
      return ContactEntry.decodePhone(record[2]);
    }
    
    return null;
  }
  
  /**
   * False when the type id has no definition.
   */
  private static boolean isPhoneField(byte[][] record)
  {
    Object[] fieldType = ContactEntry.getFieldType(record[1][0]);
    
    return (fieldType != null) && (((byte[])fieldType[4])[1] == 4);
  }
  
  /**
   * Writes a byte with the number of parts, then each part as an int length followed by its bytes.
   * A null part is written as length 0 and read back as an empty array, and a null record is
   * written as a single 0 byte.
   */
  private static void writeRecord(byte[][] field, DataOutputStream output) throws IOException
  {
    if (field != null)
    {
      output.writeByte(field.length);
      
      for (int i = 0; i < field.length; i++)
      {
        if (field[i] != null)
        {
          output.writeInt(field[i].length);
          
          output.write(field[i]);
        }
        else
        {
          output.writeInt(0);
        }
      }
    }
    else
    {
      output.writeByte(0);
    }
  }
  
  /**
   * Writes count and then the contacts from index 'from' up to from + count - 1 in writeContact's
   * layout, which readContactList reads; the range must lie within the vector.
   */
  public static void writeContactRange(Vector contacts, DataOutputStream output, int from, int count) throws IOException
  {
    output.writeInt(count);
    
    for (int i = from, e = from + count; i < e; i++)
    {
      ContactEntry.writeContact((ContactEntry)contacts.elementAt(i), output);
    }
  }

  /**
   * Writes the int id, a byte with the number of fields, and then each field as a byte part count
   * followed by each part as an int length and its bytes; readContact reads the same layout.
   */
  private static void writeContact(ContactEntry contact, DataOutputStream output) throws IOException
  {
    byte[][] field = null;
    
    output.writeInt(contact.contactId);
    
    output.writeByte((byte)contact.fields.size());
    
    for (int i = 0, j = contact.fields.size(); i < j; i++)
    {
      field = (byte[][])contact.fields.elementAt(i);
    
      output.writeByte((byte)field.length);
      
      for (int k = 0; k < field.length; k++)
      {
        output.writeInt(field[k].length);
        
        output.write(field[k]);
      }
    }
  }
  
  /**
   * Appends the contacts read to the existing list, or to a new one, in stream order without
   * sorting; a contact whose read throws is not added.
   */
  public static void readContactList(DataInputStream input, int version) throws IOException
  {
    if (ContactEntry.contacts == null)
    {
      ContactEntry.contacts = new Vector();
    }

    int numberOfContacts = 0;
    
    for (numberOfContacts = input.readInt(); numberOfContacts > 0; numberOfContacts--)
    {
      ContactEntry contact = null;
      
      try
      {
        contact = ContactEntry.readContact(input);
      }
      catch (Exception e)
      {
      }
      
      if (contact != null)
      {
        ContactEntry.contacts.addElement(contact);
      }
    }
  }
  
  /**
   * getOrCreateContact returns a listed contact with the same id if one exists, and the fields
   * read are appended to it. Fields go straight into the vector, so their order and ids come from
   * the stream without addField's checks.
   */
  private static ContactEntry readContact(DataInputStream input) throws IOException
  {
    ContactEntry contact = ContactEntry.getOrCreateContact(input.readInt());
    
    byte numberOfFields = 0;
    
    byte[][] field = null;
    
    for (numberOfFields = input.readByte(); numberOfFields > 0; numberOfFields--)
    {
      field = new byte[input.readByte()][];

      for (int i = 0; i < field.length; i++)
      {
        field[i] = new byte[input.readInt()];
        
        input.read(field[i]);
      }
      
      contact.fields.addElement(field);
    }
    
    return contact;
  }
  
  /**
   * Reads an int count of records in writeRecord's layout, stores them as the committed list, and
   * then reads the type tables that follow in the stream.
   */
  private static Vector readChanges(DataInputStream input) throws IOException
  {
    Vector changes = new Vector();
    
    byte[][] currentChange = null;
    
    for (int i = input.readInt(); i > 0; i--)
    {
      currentChange = new byte[input.readByte()][];
      
      for (int j = 0; j < currentChange.length; j++)
      {
        int partLength = 0;
        
        partLength = input.readInt();
        
        currentChange[j] = new byte[partLength];
        
        input.read(currentChange[j]);
      }
      
      changes.addElement(currentChange);
    }
    
    ContactEntry.changes = changes;
    
    ContactEntry.readDefinitions(input);
    
    return changes;
  }
  
  /**
   * Reads the stored definitions and takes them over.
   */
  private static void readDefinitions(DataInputStream dataInputStream) throws IOException
  {
    // Reads the tables in the layout writeContacts uses and takes them without a version check and
    // without sorting, keeping the stored order.
    ContactEntry.lastModified = dataInputStream.readInt();
    
    ContactEntry.version = dataInputStream.readInt();
    
    Object[][] groupTypes = new Object[dataInputStream.readByte()][3]; 

    byte[] data = null;
    
    for (int i = 0; i < groupTypes.length; i++)
    {
      groupTypes[i][0] = dataInputStream.readUTF();
      
      groupTypes[i][1] = new Short(dataInputStream.readShort());
      
      data = new byte[dataInputStream.readByte()];
      
      dataInputStream.read(data);
      
      groupTypes[i][2] = data;
    }
    
    Object[][] fieldTypes = new Object[dataInputStream.readByte()][5]; 

    for (int i = 0; i < fieldTypes.length; i++)
    {
      fieldTypes[i][0] = dataInputStream.readUTF();

      fieldTypes[i][1] = dataInputStream.readUTF();
      
      fieldTypes[i][2] = new Short(dataInputStream.readShort());
      
      fieldTypes[i][3] = new Short(dataInputStream.readShort());
      
      data = new byte[dataInputStream.readByte()];
      
      dataInputStream.read(data);
      
      fieldTypes[i][4] = data;
    }
    
    ContactEntry.groupTypes = groupTypes;
    
    ContactEntry.fieldTypes = fieldTypes;
  }

  /**
   * Copies every part into a new array, so the clone can be added to another contact and changed
   * without touching the original.
   */
  public static byte[][] cloneRecord(byte[][] record)
  {
    byte[][] clonedRecord = new byte[record.length][];
    
    for (int i = record.length; i > 0; i--)
    {
      clonedRecord[i - 1] = new byte[record[i - 1].length];
      
      System.arraycopy(record[i - 1], 0, clonedRecord[i - 1], 0, record[i - 1].length);
    }
    
    return clonedRecord;
  }
  
  /**
   * Follows reference fields (technical type 9) to the final non-reference field, so a reference
   * built here never points at another reference. The result is a type 24 record with id 0 whose
   * four-byte data holds the contact id shifted left by 8 and the low byte of the field id; e.g.
   * field -2 of contact 7 gives 0x000007FE.
   */
  public static byte[][] makeReference(ContactEntry contact, byte[][] field)
  {
    ContactEntry referredContact = null;
    
    byte[][] referredField = null;
    
    referredContact = contact;
    
    referredField = field;
    
    int referenceInfo = 0;
    
    while (((byte[])ContactEntry.getFieldType(referredField[1][0])[4])[1] == 9)
    {
      referenceInfo = ContactEntry.decodeInt(referredField[2]);
      
      referredContact = ContactEntry.getContactById(referenceInfo >>> 8);
      
      referredField = referredContact.findField((byte)referenceInfo);
    }
    
    return ContactEntry.createRecord((byte)0, (byte)24, ContactEntry.encodeInt((referredContact.contactId << 8) | (referredField[0][0] & 255), 4));
  }
  
  /**
   * Follows records of type id 24 until one of another type is reached and returns it; a record of
   * another type is returned as is, and null means a contact or field along the chain was not
   * found.
   */
  public static byte[][] resolveReference(byte[][] reference)
  {
    ContactEntry referredContact = null;
    
    byte[][] locatedField = reference;
    
    while ((locatedField != null) && (locatedField[1][0] == 24))
    {
      referredContact = ContactEntry.getContactById(ContactEntry.decodeInt(locatedField[2]) >>> 8);
      
      if (referredContact != null)
      {
        locatedField = referredContact.findField((byte)ContactEntry.decodeInt(locatedField[2]));
      }
      else
      {
        locatedField = null;
      }
    }
    
    return locatedField;
  }
  
  /**
   * Returns the contact id from a type 24 record's data, or -1 for null or any other type.
   */
  public static int getReferencedContactId(byte[][] field)
  {
    if ((field != null) && (field[1][0] == 24))
    {
      return ContactEntry.decodeInt(field[2]) >>> 8;
    }
    else
    {
      return -1;
    }
  }
  
  /**
   * A contact can take another field of a type while its count of that type is below the type's
   * limit, byte 4 for the own contact and byte 6 for other contacts; only groups may take types
   * whose flags have bit 0x40. E.g. in the built-in tables E-mail private allows 10 for other
   * contacts, so a contact with 10 cannot take an 11th, and the Contact type, with flags 65, goes
   * only to groups.
   */
  public static boolean canTakeField(ContactEntry contact, Object[] fieldTypeDefinition)
  {
    short fieldFlags = ((Short)fieldTypeDefinition[3]).shortValue();
    
    return
      
      (
        ((byte[])fieldTypeDefinition[4])[(contact == ownContact ? 4 : 6)] > 
        (byte)contact.getFieldsOfType(((byte[])fieldTypeDefinition[4])[0], false).size()
      ) && 
      (contact.isGroup() || ((fieldFlags & 0x40) == 0))
    ;
    
  }
  
  /**
   * Returns whether the contact matches at least one of the given field types. 
   */
  public static boolean canTakeAny(ContactEntry contact, Vector wantedFieldTypes)
  {
    // True when canTakeField holds for at least one type in the vector; an empty vector gives
    // false.
    boolean match = false;

    for (int i = 0, c = wantedFieldTypes.size(); i < c; i++)
    {
      match |= ContactEntry.canTakeField(contact, (Object[])wantedFieldTypes.elementAt(i));
    }

    return match;
  }
  
  /**
   * Gives the text used to show and compare a field, chosen by technical type: strings as stored,
   * numbers in decimal, custom text as its title, radio values as their label, a phone as its
   * number, a date as year-month-day, a name as formatName builds it, and an image as "[image]". A
   * reference gives the referred field's value, " - " and the referred contact's name, or an empty
   * string when that contact is not listed.
   */
  public static String getFieldDisplayValue(byte[][] field)
  {
    Object[] fieldType = ContactEntry.getFieldType((byte)ContactEntry.decodeInt(field[1]));
    
    byte type = ((byte[])fieldType[4])[1];
    
    // A field with no data shows as empty; the type is looked up before this check.
    if (field[2] == null)
    {
      return "";
    }
    
    switch (type)
    {
      case 3:
      case 5:
      case 1:
      case 2:
      {
        return ContactEntry.decodeString(field[2]);
      }
      case 12: 
      case 10:
      case 11:
      {
        return String.valueOf(ContactEntry.decodeInt(field[2]));
      }
      case 14:
      {
        return ContactEntry.decodeCustomText(field[2])[0];
      }
      case 6:
      {
        String selectedValue = ContactEntry.decodeString(field[2]);
        
        String[] options = Util.split((String)fieldType[1], '\t');
        
        String[] pair = null;
        
        String defaultLabel = null;
        
        String selectedLabel = null;
        
        for (int j = 1; j < options.length; j++)
        {
          pair = Util.split(options[j], '|');
          
          if (pair[1].equals(selectedValue))
          {
            selectedLabel = pair[0];
          }
          
          if (pair[1].equals(options[0]))
          {
            defaultLabel = pair[0];
          }
        }
        
        if (selectedLabel == null)
        {
          selectedLabel = defaultLabel;
        }
        
        return selectedLabel;
      }
      case 4: 
      {
        return ContactEntry.decodePhone(field[2])[0];
      }
      case 9:
      {
        byte[][] linkedField;
        
        int reference = ContactEntry.decodeInt(field[2]);

        int referredContactId = reference >>> 8;
        
        int referredFieldId = reference & 255;

        ContactEntry referredContact = null;
        
        if ((referredContact = ContactEntry.getContactById(referredContactId)) != null)
        {
          linkedField = referredContact.findField((byte)referredFieldId);
        
          return ContactEntry.getFieldDisplayValue(linkedField) + " " + "-" + " " + referredContact.getDisplayName();
        }
        else
        {
          break;
        }
      }
      case 8:
      {
        String[] dateParts = null;
        
        dateParts = ContactEntry.formatDate(ContactEntry.decodeDate(field[2]));
        
        return dateParts[0] + "-" + dateParts[1] + "-" + dateParts[2];
      }
      case 13:
      {
        return ContactEntry.formatName(field);
      }
      case 7:
        return "[image]";
    }
    
    return "";
  }
  
  /**
   * Sets the first call counter (type 25) and the first message counter (type 26) to a two-byte
   * zero, each as a marked change; a counter the contact lacks is not created.
   */
  public static void resetCallCounters(ContactEntry contact)
  {
    byte[][] counter;
    
    if ((counter = contact.getFirstField((byte)25, false)) != null)
    {
      contact.setFieldValue(counter, ContactEntry.encodeInt(0, 2), true);
    }
    
    if ((counter = contact.getFirstField((byte)26, false)) != null)
    {
      contact.setFieldValue(counter, ContactEntry.encodeInt(0, 2), true);
    }
  }
  
  /**
   * Returns the technical type of the field the record finally refers to, following type 24
   * references through resolveReference; a plain record gives its own technical type.
   */
  public static byte getTypeOf(byte[][] field, boolean resolve)
  {
    return ((byte[])ContactEntry.getFieldType(ContactEntry.resolveReference(field)[1][0])[4])[1];
  }
  
}
