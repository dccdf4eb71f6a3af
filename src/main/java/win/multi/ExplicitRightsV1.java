/*
 * Gathers NTFS explicit permissions, inheritance flags and mandatory integrity labels for a set of
 * files by running an external executable over batches of paths and parsing its line-based output
 * into four related tables. executeV2 delegates to internalExecute, which reads the FILE
 * parameter, expands environment variables and wildcards, removes duplicates, and hands the list
 * to processFiles. processFiles groups paths under a length cap, runs the executable once per
 * group, and lets processCommandOutput and its helpers parse each file's block of output. The
 * parsing helpers share state through instance fields: filesSet and usersSet, whose list positions
 * serve as IDs; the permission and label row lists; and the errorOccured and lastErrorCode flags.
 * Once every group is parsed, prepareReturnMessages writes a column-name header row into each
 * table, and populateMessages then appends the ID tables and the collected rows.
 */
package win.multi;

import any.common.CollectorException;
import any.common.CollectorParameter;
import any.common.Logger;
import any.common.ParameterParser;
import any.common.RuntimeHelper;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * A collector whose per-run state lives in instance fields that internalExecute resets at the
 * start of each run, so results from one run never carry into the next.
 */
public class ExplicitRightsV1 extends CollectorV2 {

   // Basic collector information
   private static final String DESCRIPTION = "Returns the file information including NTFS explicit permissions, NTFS permissions inheritance settings and integrity level for all the specified files.";
   private static final String[] COMPATIBLE_OS = { "Windows Vista" };
   private static final int RELEASE = 1;

   // Table information
   private static final String PARAMETER_FILE = "FILE";
   /**
    * Lists the only parameter name that getParameters reports and internalExecute reads.
    */
   private static final String[] PARAMETERS = { PARAMETER_FILE };
   /**
    * The order here fixes the Message array index used in populateMessages: 0 is files, 1 is
    * users, 2 is permissions and 3 is the mandatory label table, and it must stay aligned with
    * TABLE_DEFINITION.
    */
   private static final String[] TABLE_NAMES = { "WIN_EXPLICIT_FILES_V1", "WIN_EXPLICIT_USERS_V1", "WIN_EXPLICIT_PERMS_V1", "WIN_EXPLICIT_MANLABEL_V1" };
   /**
    * The permissions table has 24 columns, matching the Object[24] rows built while parsing: index
    * 0 is FILE_ID, 1 is USER_ID, 2 to 16 are fifteen permission flags, 17 to 22 are six
    * inheritance flags and 23 is ERROR_CODE. The label table has 11 columns: FILE_ID, the level,
    * six inheritance flags at 2 to 7 and three access flags at 8 to 10.
    */
   private static final CollectorTable.Column[][] TABLE_DEFINITION = {
      {
         new CollectorTable.Column( "FILE_NAME", Types.VARCHAR, 2048 ),
         new CollectorTable.Column( "FILE_ID", Types.INTEGER, 0 )
      },
      {
         new CollectorTable.Column( "USER_NAME", Types.VARCHAR, 200 ),
         new CollectorTable.Column( "USER_ID", Types.INTEGER, 0 )
      },
      {
         new CollectorTable.Column( "FILE_ID", Types.INTEGER, 0 ),
         new CollectorTable.Column( "USER_ID", Types.INTEGER, 0 ),
         new CollectorTable.Column( "FULL_CONTROL", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "FILE_READ_DATA", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "FILE_WRITE_DATA", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "FILE_APPEND_DATA", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "FILE_READ_EA", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "FILE_WRITE_EA", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "FILE_EXECUTE", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "FILE_DELETE_CHILD", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "FILE_READ_ATTRIBUTE", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "FILE_WRITE_ATTRIBUTE", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "DELETE", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "READ_CONTROL", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "WRITE_DAC", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "WRITE_OWNER", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "SYNCHRONIZE", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "OBJECT_INHERIT", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "CONTAINER_INHERIT", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "NO_PROPAGATE_INHERIT", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "INHERIT_ONLY", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "INHERITED", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "VALID_INHERIT", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "ERROR_CODE", Types.INTEGER, 0 )
      },
      {
         new CollectorTable.Column( "FILE_ID", Types.INTEGER, 0 ),
         new CollectorTable.Column( "INTEGRITY_LEVEL", Types.INTEGER, 0 ),
         new CollectorTable.Column( "OBJECT_INHERIT", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "CONTAINER_INHERIT", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "NO_PROPAGATE_INHERIT", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "INHERIT_ONLY", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "INHERITED", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "VALID_INHERIT", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "NO_WRITE_UP", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "NO_READ_UP", Types.SMALLINT, 0 ),
         new CollectorTable.Column( "NO_EXECUTE_UP", Types.SMALLINT, 0 )
      }
   };

   // Logger
   private Logger logger = new Logger( this );
   /**
    * Message catalog used for every logMessage call and every CollectorException raised here.
    */
   private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";

   /**
    * Cap on the summed character length of the paths passed to one run of the executable; the
    * separators between arguments are not counted.
    */
   private static final int    MAX_ARG_LENGTH = 25000;
   private static final String EXPLICIT_RIGHTS_CMD = "ExplicitRights.exe";
   /**
    * Prefix that is stripped from a label line before the rest is parsed as the integrity level
    * integer.
    */
   private static final String MANDATORY_LABEL = "Mandatory Label\\";
   private static final String USER_PREFIX = "USER:";
   private static final String ERROR_PREFIX = "ERROR:";
   private static final String PERMISSIONS_PREFIX = "PERMISSION:";
   private static final String INHERITANCE_PREFIX = "INHERITANCE:";
   private static final String ACCESS_PREFIX = "ACCESS:";
   /**
    * Marks a successful file block; the number after the prefix says how many three-line user
    * entries follow.
    */
   private static final String COUNT_PREFIX = "COUNT:";
   private static final String NO_MANDATORY_LABEL = "NO_MANDATORY_LABEL";
   /**
    * Ends both the permission section and the label section of every file block; consumeReader
    * reads up to and including it.
    */
   private static final String ENTRIES_DELIM = "----------";

   // Warning codes from exe
   private static final int WARN_MEMERR = 2;
   /**
    * Warning codes are compared against the last two decimal digits of an error code in
    * logErrorForCode.
    */
   private static final int WARN_NODACL = 3;
   private static final int WARN_INVALIDSID = 4;
   private static final int WARN_INVALIDACE = 5;

   // Windows API ids for which error codes were obtained
   private static final int   API_ACL = 12;
   private static final String ACL = "GetAclInformation";

   private static final int   API_ACE = 13;
   private static final String ACE = "GetAce";

   private static final int   API_ACLOOKUP = 14;
   private static final String ACLOOKUP = "LookupAccount";

   private static final int   API_SIDLOOKUP = 15;
   private static final String SIDLOOKUP = "LookupAccountSid";

   private static final int   API_FILESEC = 16;
   private static final String FILESEC = "GetFileSecurity";

   private static final int   API_SECDESDACL = 17;
   private static final String SECDESDACL = "GetSecurityDescriptorDacl";

   /**
    * Charset used to decode the executable's stdout; processCommandOutput discards the first
    * decoded character as a byte-order mark.
    */
   private static final String UNICODE_CHARSET = "UNICODE";

   // Datamembers
   private Properties envVariables;
   /**
    * In usersSet and filesSet, a name's list position is its ID, written into USER_ID and FILE_ID.
    * contains and indexOf keep each name stored once. permissionMessages holds Object[24] rows and
    * mandatoryLabelMessages holds Object[11] rows.
    */
   private List usersSet, filesSet, permissionMessages, mandatoryLabelMessages;
   /**
    * Set by the section parsers when an ERROR line appears, and reset before each file so one
    * file's failure does not discard the next file's rows.
    */
   private boolean errorOccured;
   /**
    * Holds the most recent error code parsed from the output; it goes into the ERROR_CODE column
    * of the error row and into logErrorForCode.
    */
   private int lastErrorCode;

   /**
    * Main execute routine
    */
   public Message[] executeV2() {
      logger.setAppendToStdout(true);
      logger.logCollectorEntryInformation();

      Message[] results = null;

      // Every exception is turned into error messages for the framework instead of propagating.
      // The CollectorException clause must come first because it is the more specific type.
      try {
         results = internalExecute();
      } catch ( CollectorException exc ) {
         stackTrace( exc, getClass().getName(), "executeV2" );
         return exc.getErrorMessages(this);
      } catch (Exception exc) {
         stackTrace( exc, getClass().getName(), "executeV2" );
         return CollectorException.createErrorMessagesFromException(this, exc);
      }
      // Results are logged only on success; the error paths above return before reaching here.
      logger.logResultMessages(results);
      return results;
   }

   /**
    * Returns the tables
    */
   public CollectorTable[] getTables() {
      // Builds fresh CollectorTable objects from the static definitions on every call;
      // prepareReturnMessages relies on this for its column names.
      CollectorTable[] aTableArray = new CollectorTable[ TABLE_NAMES.length ];
      
      for (int i = 0; i < TABLE_NAMES.length; i++) {
         aTableArray[i] = new CollectorTable(TABLE_NAMES[i]);
         for (int j = 0; j < TABLE_DEFINITION[i].length; j++) {
            aTableArray[i].addColumn(TABLE_DEFINITION[i][j]);
         }
      }
      return aTableArray;
   }

   /**
    * Return vector of parameter names
    */
   public Vector getParameters() {
      Vector aReturnVector = new Vector();
      // Returns a new Vector, so changes by the caller do not reach the static PARAMETERS array.
      aReturnVector.addAll(Arrays.asList(PARAMETERS));
      return aReturnVector;
   }

   /**
    * Return version of collector
    */
   public int getReleaseNumber() {
      return RELEASE;
   }

   /**
    * Return compatible operating systems
    */
   public String[] getCompatibleOS() {
      return COMPATIBLE_OS;
   }

   /**
    * Return collector description
    */
   public String getDescription() {
      return DESCRIPTION;
   }

   /**
    * Main implementation routine
    *
    * @return Message[] information messages
    * @throws CollectorException
    */
   private Message[] internalExecute() throws CollectorException {
      // Resets shared state so that IDs start again from 0 on each run.
      usersSet = new ArrayList();
      filesSet = new ArrayList();
      permissionMessages = new ArrayList();
      mandatoryLabelMessages = new ArrayList();

      // Defines the single FILE parameter for ParameterParser; the resulting map is keyed by
      // parameter name and yields a Vector of path strings.
      CollectorParameter[] parms = {
            new CollectorParameter( PARAMETER_FILE, this, 1, 0,
                  10, null ) };
      ParameterParser pParser = new ParameterParser(this);

      Vector aValues = (Vector) pParser.parseParameters( parms ).get( PARAMETER_FILE );
      List fileList = retrieveActualFilesList( aValues );
      processFiles( fileList );

      // Header rows must exist before populateMessages runs, so that each table's column-name row
      // comes before its data rows.
      Message results[] = prepareReturnMessages();

      this.populateMessages( results );
      return results;
   }

   /**
    * Method to process the file list. Looks for wildcards and environment variables
    * and removes duplicate entries.
    *
    * @param aFileListVect file names
    * @return list of actual file names
    */
   private List retrieveActualFilesList( Vector aFileListVect ) {
      List actualFileList = new ArrayList();
      String aFileName = null;
      // Stored in a field because replaceEnvVariables reads it, so it must be loaded before the
      // loop below calls that method.
      envVariables = ParameterParser.getEnvVariables();

      // Process filelist, handling wildcards (i.e. C:\temp\*) and environment variables (%systemroot%)
      for (int i = 0; i < aFileListVect.size(); i++) {
         aFileName = (String)aFileListVect.get(i);

         // A null result means an unknown or unterminated variable; that method has already logged
         // a warning, and the entry is skipped.
         aFileName = replaceEnvVariables( aFileName );
         if (aFileName == null) 
            continue;

         // Check if the filename contains a * for wildcard matching
         if (aFileName.indexOf('*') >= 0) {
            // Only the last path component is treated as the pattern. For example, "C:\temp\*.log"
            // splits into directory "C:\temp" and wildcard "*.log". A '*' that appears only
            // earlier in the path stays in directoryName.
            int aLoc = aFileName.lastIndexOf(File.separatorChar);
            // A wildcard without a directory part names no folder to search, so it is skipped
            if (aLoc < 0)
               continue;
            String wildCard = aFileName.substring(aLoc + 1);
            String directoryName = aFileName.substring(0, aLoc);

            logger.debug("Processing directory " + directoryName + " with wildcard: " + wildCard );
            actualFileList.addAll( retrieveFiles(directoryName, wildCard) );
         } else { // No wildcard, just add this file to the list
            // A path without a wildcard is kept as given only if it exists; the warning for a
            // missing file shows the absolute path instead.
            File f = new File( aFileName );
            if (f.exists() == true) {
               logger.debug("Adding " + aFileName + " to list");
               actualFileList.add(aFileName);
            } else {
               logger.error("File " + aFileName + " does not exist" );
               this.logMessage("HCVHC0011W", COMMON_MESSAGE_CATALOG, "File {0} does not exist.", new Object[] { new String( f.getAbsolutePath() ) } ); 
            }            
         }
      }

      // Remove all duplicates
      Set nonduplicateNames = new HashSet();
      // Only exact string duplicates collapse here, so two spellings of the same file both
      // survive. The rebuilt list follows HashSet iteration order, not input order.
      nonduplicateNames.addAll(actualFileList);
      
      logger.debug("Removed " + (actualFileList.size() - nonduplicateNames.size()) + " duplicate entries from list.");
      
      actualFileList.clear();
      actualFileList.addAll(nonduplicateNames);
      
      return actualFileList;
   }

   /**
    * Replace all variables in the filepath with their values,
    * i.e. %systemroot%\Temp
    * 
    * @param aFileName
    * @return String with all variables replaced with their values, or null if a variable is unknown
    */
   private String replaceEnvVariables( String aFileName ) {
      // Repeatedly replaces the first %NAME% pair while any '%' remains. For example,
      // "%systemroot%\Temp" with systemroot set to C:\Windows becomes "C:\Windows\Temp".
      String actualName = aFileName;
      
      while ( actualName.indexOf('%') >= 0 ) {
         int startIdx = actualName.indexOf('%');
         int endIdx = actualName.indexOf('%', startIdx + 1);
         
         // A '%' with no closing partner cannot be resolved, so the whole path is rejected with
         // null.
         if ( endIdx != -1 ) {
            String variableName = actualName.substring( startIdx + 1, endIdx); 
            logger.debug("Found variable '" + variableName + "' for file " + aFileName );
            
            // The value comes from the variables loaded by retrieveActualFilesList; a missing name
            // rejects the whole path rather than leaving the text in place.
            String variableValue = envVariables.getProperty(variableName);
            if ( variableValue == null ) {
               logger.error("Invalid environment variable found: " + variableName);
               this.logMessage("HCVHC0038W", COMMON_MESSAGE_CATALOG, "An unknown environment variable, {0}, was found in the path of file {1}.", new Object[] { new String( variableName ), new String( aFileName ) } ); 
               return null;
            }
            actualName = actualName.substring(0, startIdx) + variableValue + actualName.substring(endIdx + 1);
            logger.debug(" Obtained actual file name: " + actualName);
         } else {
            logger.error("Invalid environment variable found: " + actualName.substring(startIdx + 1));
            this.logMessage("HCVHC0038W", COMMON_MESSAGE_CATALOG, "An unknown environment variable, {0}, was found in the path of file {1}.", new Object[] { new String( actualName.substring(startIdx + 1 ) ), new String( aFileName ) } ); 
            return null;
         }         
      }
      return actualName;
   }
   
   /**
    * Retrieve all the files in the directory
    * 
    * @param aFileName - directory
    * @param wildcard - filter for the file names
    * @return List with all files in the directory
    */
   private List retrieveFiles(String aFileName, String wildcard) {

      List fileList = new ArrayList();
      String directoryName = aFileName;

      // Hack to get around issues with how windows handles C:\ vs C:
      if (directoryName.endsWith(":")) {
         directoryName = directoryName + "\\";
      }

      File directoryFile = new File(directoryName);

      // Check if directory exists on the system
      if (directoryFile.exists() && directoryFile.isDirectory()) {

         // listFiles returns null when the directory cannot be listed; that case is reported as a
         // symbolic link and the folder contributes no files.
         File[] aListOFiles = directoryFile.listFiles(new FileSearchFilter(wildcard));
         if (aListOFiles == null) {
            this.logger.warn("Folder " + directoryName + " is a symbolic link. Skipping from processing...");
            this.logMessage("HCVHC0052W",COMMON_MESSAGE_CATALOG,"The specified file or directory name is not valid: {0}", new Object[] { new String("" + directoryName + " seems to be a symbolic link. Skipping...") });
            return fileList;
         } else 

         for (int j = 0; j < aListOFiles.length; j++) {
            String aFilename = directoryFile.getAbsolutePath() + File.separator 
                                                               + aListOFiles[j].getName();
            // Recursion happens only for the exact wildcard "*", and the subdirectory itself is
            // also added after its contents. With "*.*" or a suffix pattern, subdirectories are
            // listed only if they match, and they are not descended into.
            if (aListOFiles[j].isDirectory() && wildcard.equals("*")) {
               // Add sub-directories as well
               fileList.addAll(retrieveFiles(aFilename, wildcard));
            }
            fileList.add(aFilename);
         }
      }
      return fileList;
   }

   /**
    * Method which iterates over the list of files and runs the executable on groups of them
    * 
    * @param fileList file names
    */
   private void processFiles( List fileList ) throws CollectorException {
      Process collProcess = null;
      int startIdx = 0;
      int numFiles = fileList.size();
      
      logger.debug("Processing " + numFiles + " files...");

      try {
         // Run through list of files to process and group into sets to run executable on
         while(startIdx < numFiles ) {
            String cmdString[] = createCmdStringFromFiles(fileList, startIdx);
            startIdx += cmdString.length;
   
            // Open process and start and launch the exe
            collProcess = RuntimeHelper.exec( EXPLICIT_RIGHTS_CMD, cmdString, this);
            // The output is read to the end before waitFor, so the child process is not left
            // blocked writing to a full pipe.
            BufferedReader reader = new BufferedReader( new InputStreamReader( collProcess.getInputStream(), UNICODE_CHARSET ) );
         
            // If successful read its output
            processCommandOutput( reader );
            
            // Wait for process complete
            if ( collProcess.waitFor() != 0 ) 
                throw new CollectorException( "HCVHC0016E",
                                              COMMON_MESSAGE_CATALOG,
                                              "An error occurred while setting the {0} to binary mode in the following executable file: {1}.",
                                              new Object[] { new String( "stdout" ), new String( EXPLICIT_RIGHTS_CMD ) } );
            reader.close();
         }
   
         logger.debug("Processing complete.");         
      } catch ( IOException ioExc ) {
         logger.error("Error occured when running executable : " + ioExc );
         throw new CollectorException( "HCVHC0012E",
                 COMMON_MESSAGE_CATALOG,
                 "An error occurred attempting to run the following executable file: {0}.",
                 new Object[] { new String( "" ) } );
      } catch ( InterruptedException exc ) {
         logger.error("Error occured when running executable : " + exc );
         throw new CollectorException( "HCVHC0012E",
                 COMMON_MESSAGE_CATALOG,
                 "An error occurred attempting to run the following executable file: {0}.",
                 new Object[] { new String( "" ) } );         
      } finally {
         // Ends a run that an error left unfinished
         if ( collProcess != null )
            collProcess.destroy();
      }

   }
   
   /**
    * Reads the output of ExplicitRights command and parses results into corresponding data structures
    * @param reader
    * @throws CollectorException 
    */
   private void processCommandOutput( BufferedReader reader ) throws CollectorException {    
      // Expected block per file: one line that only signals another block (its content is
      // discarded), the file name, then COUNT:n or ERROR:code, then the permission section and the
      // label section, each ending in ENTRIES_DELIM.
      try {
         // Skip BOM
         reader.read();
         String aLine = null;
       
         while ( ( aLine = reader.readLine() ) != null ) {
            boolean isError = false;

            // readLine throws instead of returning null, so output that ends mid-block aborts the
            // whole run.
            String aFileName = readLine(reader);
            aLine = readLine(reader);


            // For example, "COUNT:2" gives permEntries 2, so six lines follow: a user line, a
            // permission line and an inheritance line for each entry.
            if (aLine.startsWith(COUNT_PREFIX)) {
               String countVal = aLine.substring(COUNT_PREFIX.length());
               // The number of user entries in the permissions section, each taking three lines.
               int permEntries = Integer.parseInt(countVal);

               errorOccured = false;
               // Now read explicit rights information for file
               List permMessages = processPermissionsAndInheritance( reader, aFileName, permEntries );
               // Skips any lines left in the permission section, including those after an early
               // ERROR, up to its delimiter, so the label parser starts at the right line.
               consumeReader(reader);
               
               // Now read mandatory label information for file
               Object[] mandLabelMessages = processMandatoryLabel( reader, aFileName );
               consumeReader(reader);
               
               // A file's rows are kept only when both sections parsed cleanly; otherwise all of
               // them are dropped and a single error row is written below. The label row is added
               // as one Object[] element.
               if ( errorOccured == false ) {
                  permissionMessages.addAll( permMessages );
                  if (mandLabelMessages != null) 
                     mandatoryLabelMessages.add( mandLabelMessages );
               } else 
                  isError = true;               
                          
            } else {
               // Non zero returned, therefore output is error string
               String anErrCode = aLine.substring(ERROR_PREFIX.length());
               lastErrorCode = new Integer( anErrCode ).intValue();
               isError = true;
               
               // Skip the permissions section
               consumeReader(reader);                
               
               // Skip the mandatory label section
               consumeReader(reader);                
            } 
                 
            if ( isError ) {
               logger.error("Error occured when processing file: " + aFileName + ". Error code: " + lastErrorCode );
               
               // An error row fills only FILE_ID and ERROR_CODE; USER_ID and all flag columns stay
               // null.
               Object[] aPermsData = new Object[ 24 ];
               int aPermsFileId = -1;
               
               // In the COUNT path the file was already registered by the section parsers, so its
               // existing ID is reused; in the ERROR path it may be new.
               if ( filesSet.contains( aFileName ) ) 
                  aPermsFileId = filesSet.indexOf( aFileName );
               else {
                  filesSet.add( aFileName );
                  aPermsFileId = filesSet.size() - 1;
               }
               
               aPermsData[0] = new Integer( aPermsFileId );
               aPermsData[23] = new Integer( lastErrorCode );
               
               permissionMessages.add( aPermsData );
               
               // Determine the message for this error code
               this.logErrorForCode(lastErrorCode, aFileName);
            }
         }
      } catch (IOException ioExc) {
         logger.error( "Error occured when processing executable output: " + ioExc );
         throw new CollectorException( "HCVHC0013E",
                                         COMMON_MESSAGE_CATALOG,
                                         "An error occurred when attempting to read the output from the following executable file: {0}.",
                                         new Object[] { new String( EXPLICIT_RIGHTS_CMD ) } );
         
      }
   }

   /**
    * Reads permEntries groups of USER, PERMISSION and INHERITANCE lines into Object[24] rows. On
    * the first ERROR line it stores the code string at index 23, sets errorOccured and
    * lastErrorCode, and returns the rows collected so far; the caller then discards all of them.
    */
   private List processPermissionsAndInheritance( BufferedReader reader, String fileName, int permEntries ) throws CollectorException {
      
      List permMessages = new ArrayList();
      
      int permsFileId;
      
      // The file is registered before the loop, so it gets an ID even when the count is 0.
      if ( filesSet.contains( fileName ) ) 
         permsFileId = filesSet.indexOf( fileName );
      else {
         filesSet.add( fileName );
         permsFileId = filesSet.size() - 1;
      }
      
      for (int j = 0; j < permEntries; j++ ) {
         Object[] aPermsData = new Object[ 24 ];
         int aPermsUserId = -1;

         aPermsData[0] = new Integer( permsFileId );
         
         // Read User associated with these permissions
         String aLine = this.readLine( reader );
         
         if ( aLine.startsWith( ERROR_PREFIX) ) {
            String errCode = aLine.substring(ERROR_PREFIX.length());
            logger.error("Error occured when processing output for file " + fileName + " : " + errCode);
            
            aPermsData[23] = errCode;
            
            permMessages.add( aPermsData );
            errorOccured = true;
            lastErrorCode = new Integer( errCode ).intValue();
            return permMessages;
         }
         
         // The prefix is stripped and the account name registered; the same name seen on another
         // file reuses its first ID.
         String aUserName = aLine.substring( USER_PREFIX.length());
         
         if ( usersSet.contains( aUserName ) ) 
            aPermsUserId = usersSet.indexOf( aUserName );
         else {
            usersSet.add( aUserName );
            aPermsUserId = usersSet.size() - 1;
         }
         
         aPermsData[1] = new Integer( aPermsUserId );
         
         // Read Permissions
         aLine = this.readLine( reader );
         
         if ( aLine.startsWith( ERROR_PREFIX) ) {
            String aErrorCode = aLine.substring(ERROR_PREFIX.length());
            logger.error("Error occured when processing output for file " + fileName + " : " + aErrorCode);
            
            aPermsData[23] = aErrorCode;

            permMessages.add( aPermsData );
            errorOccured = true;
            lastErrorCode = new Integer( aErrorCode ).intValue();
            return permMessages;
         }
         
         // Each of the 15 characters must be a single digit and maps to column k+2; for example,
         // the first character goes to FULL_CONTROL at index 2 and the fifteenth to SYNCHRONIZE at
         // index 16. A non-digit throws NumberFormatException, which executeV2 turns into generic
         // error messages.
         String aPermsValues = aLine.substring( PERMISSIONS_PREFIX.length() );
         
         // Process permissions string
         for (int k = 0; k < 15; k++) {
            char permValue = aPermsValues.charAt(k);
            aPermsData[k + 2] = new Integer( String.valueOf(permValue) );
         }
         
         // Read Inheritance
         aLine = this.readLine( reader );
         
         if ( aLine.startsWith( ERROR_PREFIX) ) {
            String errCode = aLine.substring(ERROR_PREFIX.length());
            logger.error("Error occured when processing output for file " + fileName + " : " + errCode);
            
            aPermsData[23] = errCode;
            
            permMessages.add( aPermsData );
            errorOccured = true;
            lastErrorCode = new Integer( errCode ).intValue();
            return permMessages;
         }
         
         // The six characters map to indexes 17 to 22, OBJECT_INHERIT through VALID_INHERIT, again
         // one digit each.
         String anInheritValues = aLine.substring( INHERITANCE_PREFIX.length() );
         // Process inheritance string
         for (int k = 0; k < 6; k++) { 
            char inheritValue = anInheritValues.charAt(k);

            aPermsData[k + 17] = new Integer( String.valueOf(inheritValue) );
         }

         // Add permission information to table
         permMessages.add( aPermsData );
      }
      return permMessages;
   }

   /**
    * Looks at the mandatory label information and returns the value and also information about the inherited flag
    * 
    * @param reader
    * @param fileName
    * @return the mandatory label row, or null if there is no label or an error occurred
    * @throws CollectorException
    */
   private Object[] processMandatoryLabel( BufferedReader reader, String fileName ) throws CollectorException {
      
      // In the normal flow the file is already registered by processPermissionsAndInheritance, so
      // this lookup returns the same ID.
      int mandFileId;
      
      if ( filesSet.contains( fileName ) ) 
         mandFileId = filesSet.indexOf( fileName );
      else {
         filesSet.add( fileName );
         mandFileId = filesSet.size() - 1;
      }
      
      Object[] mandLabelData = new Object[ 11 ];
      // set the fileId
      mandLabelData[0] = new Integer( mandFileId );
   
      // The first line is either an ERROR line, the NO_MANDATORY_LABEL marker, or a label line.
      String aLine = this.readLine(reader);
      
      if ( aLine.startsWith( ERROR_PREFIX) ) {
         String errCode = aLine.substring(ERROR_PREFIX.length());
         logger.error("Error occured when processing output for file " + fileName + " : " + errCode);
         
         errorOccured = true;
         lastErrorCode = new Integer( errCode ).intValue();
         // Returning null on error is told apart from the no-label null only by errorOccured,
         // which the caller checks.
         return null;
      }      
     
      // Determine what type of value was returned, Mandatory Label information
      // Or null if no label
      if (aLine.equals(NO_MANDATORY_LABEL) ) {
         logger.debug("File " + fileName + " has no mandatory label information");
         return null;
      }
      
      // The text after the prefix must be a plain integer; for example, "Mandatory Label\42"
      // stores 42 as INTEGRITY_LEVEL.
      String aMandLabelValue = aLine.substring( MANDATORY_LABEL.length() );
      mandLabelData[1] = new Integer( aMandLabelValue );
      
      // Next must be an inheritance value
      aLine = this.readLine(reader);
      if ( aLine.startsWith( ERROR_PREFIX) ) {
         String errCode = aLine.substring(ERROR_PREFIX.length());
         logger.error("Error occured when processing output for file " + fileName + " : " + errCode);
         
         errorOccured = true;
         lastErrorCode = new Integer( errCode ).intValue();
         return null;
      }  
      
      // Six inheritance digits fill indexes 2 to 7, the same flag order as in the permissions
      // table.
      String anInheritValues = aLine.substring( INHERITANCE_PREFIX.length() );
   
      for (int i = 0; i < 6; i++) {
         char inheritValue = anInheritValues.charAt(i);
         mandLabelData[i + 2] = new Integer( String.valueOf( inheritValue) );
      }
            
      // Next must be an access value
      aLine = this.readLine(reader);
      if ( aLine.startsWith( ERROR_PREFIX) ) {
         String errCode = aLine.substring(ERROR_PREFIX.length());
         logger.error("Error occured when processing output for file " + fileName + " : " + errCode);
         
         errorOccured = true;
         lastErrorCode = new Integer( errCode ).intValue();
         return null;
      }  
      
      // The first three characters become NO_WRITE_UP, NO_READ_UP and NO_EXECUTE_UP at indexes 8
      // to 10.
      String anAccessValues = aLine.substring( ACCESS_PREFIX.length() );
      mandLabelData[8] = new Integer( String.valueOf( anAccessValues.charAt(0) ) );
      mandLabelData[9] = new Integer( String.valueOf( anAccessValues.charAt(1) ) );
      mandLabelData[10] = new Integer( String.valueOf( anAccessValues.charAt(2) ) );
      
      return mandLabelData;
   }
   
   /**
    * Builds the arguments for one run of the executable, starting at the given index
    */
   private String[] createCmdStringFromFiles( List fileList, int startIdx ) {
     
      // Greedily adds paths while the running total stays strictly below MAX_ARG_LENGTH. For
      // example, with path lengths 10000, 10000 and 6000, the first two give 20000; adding the
      // third would reach 26000, so the group stops and the next one starts at the third path.
      List subList = new ArrayList();
      int i = 0;
      int totalLength = 0;
      
      // Loop through file list and prepare a subset of the list with the number of files 
      // to process corresponding to fit into maximum command string length
      while ( (startIdx + i) < fileList.size() && totalLength < MAX_ARG_LENGTH ) {
         String fileName = (String)fileList.get( startIdx + i );

         if ( ( totalLength + fileName.length() ) < MAX_ARG_LENGTH ) {
            totalLength += fileName.length();
            subList.add( fileName );
         } else
            break;
         i++;
      }
      
      logger.debug("Added " + i + " files to command string, from index " + startIdx );
      
      String cmdString[] = new String[ subList.size() ];
      // Copies into a String[], the argument form RuntimeHelper.exec takes.
      System.arraycopy(subList.toArray(), 0, cmdString, 0, subList.size() );
      
      return cmdString;
   } 
   
   /**
    * Fills the message table with all the appropriate information
    * 
    * @param messages
    */
   private void populateMessages(Message[] messages) {
      
      // Populate files table
      for (int i = 0; i < filesSet.size(); i++ ) {
         // Each files row pairs the name with its list index, the same ID written into FILE_ID in
         // the other tables.
         Object aData[] = new Object[2];
         aData[0] = filesSet.get(i);
         aData[1] = new Integer( i );
         messages[0].getDataVector().add( aData );
      }
      
      // Populate users table
      for (int i = 0; i < usersSet.size(); i++ ) {
         Object aData[] = new Object[2];
         aData[0] = usersSet.get(i);
         aData[1] = new Integer( i );
         messages[1].getDataVector().add( aData );
      }
      
      // Rows are appended after the header row that prepareReturnMessages placed first.
      messages[2].getDataVector().addAll( permissionMessages );
      
      messages[3].getDataVector().addAll( mandatoryLabelMessages );
   }
   
   /**
    * Set the table information in the return message object
    * @return Message array
    */
   private Message[] prepareReturnMessages() {
      // Builds one Message per table, in TABLE_NAMES order, each holding a single row of column
      // names taken from getTables.
      Message[] aMessagesReturned = null;
      String[] aNames;
      
      aMessagesReturned = new Message[TABLE_NAMES.length];
      Vector[] colInfo = null;

      colInfo = new Vector[TABLE_NAMES.length];
      CollectorTable[] collTables = getTables();

      for (int count1 = 0; count1 < TABLE_NAMES.length; count1++) {
         aMessagesReturned[count1] = new Message(TABLE_NAMES[count1]);
         colInfo[count1] = collTables[count1].getColumns();
         aNames = new String[colInfo[count1].size()];

         for (int i = 0; i < colInfo[count1].size(); i++) {
            aNames[i] = ((CollectorTable.Column) colInfo[count1].elementAt(i)).getName();
         }
         aMessagesReturned[count1].getDataVector().addElement(aNames);
      }
      return aMessagesReturned;
   }
   
   /**
    * Logs the message matching an error code returned by the executable.
    * The last two digits identify the warning or API, the rest is the API error code.
    * @param errcode
    * @param fileName
    */
   private void logErrorForCode(long errcode, String fileName) {
      this.entryExit(this, "logErrorForCode(long errcode, String fileName)");
      
      // The code splits into two parts. For example, 517 gives API 17 (GetSecurityDescriptorDacl)
      // with error 5, and 3 gives the no-DACL warning with error 0. Because % keeps the sign, a
      // negative code falls through to the default message.
      int api = (int) (errcode % 100);
      int realErrCode = (int) (errcode / 100);
      String apiString = null;
      
      // Determine the message for this error code
      switch( api ) {
         // Warning codes log their own message and leave apiString null, so the API message below
         // is skipped.
         case ExplicitRightsV1.WARN_MEMERR:        // Memory allocation error
             this.logMessage("HCVHC0051W", COMMON_MESSAGE_CATALOG, "A memory allocation error occurred in the {0} executable file. The file being processed was: {1}.", new Object[] { new String( EXPLICIT_RIGHTS_CMD), new String( fileName) } ); 
             break;
 
        case ExplicitRightsV1.WARN_NODACL:  // Security descriptor without a DACL
            this.logMessage("HCVHC0046W", COMMON_MESSAGE_CATALOG, "A security descriptor without a DACL was found while obtaining the file permissions for file {0}.", new Object[] { new String( fileName) } );             
            break;
            
        case ExplicitRightsV1.WARN_INVALIDSID:  // Invalid SID
            this.logMessage("HCVHC0047W", COMMON_MESSAGE_CATALOG, "An incorrect SID was encountered while obtaining the file permissions for file {0}.", new Object[] { new String( fileName) } );             
            break;

         case ExplicitRightsV1.WARN_INVALIDACE:  // Unknown ACE type
            this.logMessage("HCVHC0048W", COMMON_MESSAGE_CATALOG, "An unknown ACE type was encountered while obtaining the file permissions for file {0}.", new Object[] { new String( fileName) } );             
            break;
            
        case ExplicitRightsV1.API_ACL:       // GetAclInformation
            apiString = ACL;
            break;

        case ExplicitRightsV1.API_ACE:        // GetAce
            apiString = ACE;
            break;

        case ExplicitRightsV1.API_ACLOOKUP:  // LookupAccount           
            apiString = ACLOOKUP;
            break;

        case ExplicitRightsV1.API_SIDLOOKUP:       // LookupAccountSid
            apiString = SIDLOOKUP;
            break;

        case ExplicitRightsV1.API_FILESEC:       // GetFileSecurity
            apiString = FILESEC;
            break;

        case ExplicitRightsV1.API_SECDESDACL:       // GetSecurityDescriptorDacl 
            apiString = SECDESDACL;
            break;
            
        // Any slot that is neither a known warning nor a known API gets the generic executable
        // error message.
        default:
            this.logMessage("HCVHC0050W", COMMON_MESSAGE_CATALOG, "An error occurred attempting to run the {0} executable file. The file being processed was: {1} file.", new Object[] { new String( EXPLICIT_RIGHTS_CMD), new String( fileName) } ); 
            break;
      }
      
      // Process API message
      if ( apiString != null ) 
         this.logMessage("HCVHC0041W", COMMON_MESSAGE_CATALOG, "An error occurred during the {0} API call in the {1} executable file. The file being processed was {2}. The error code returned was: {3}.",  new Object[]{ new String( apiString), new String( EXPLICIT_RIGHTS_CMD ), new String( fileName), new Integer( realErrCode ) }); 
   }
    
   /**
    * Attempts to read a single line from the reader and if null, an exception is thrown
    * @param reader
    * @return the line
    * @throws CollectorException
    */
   private String readLine( BufferedReader reader ) throws CollectorException {
      // Turns both end of stream and IOException into HCVHC0013E, so callers never see a null
      // line.
      boolean exceptionThrown = false;
      String line = null;
      
      try {
         line = reader.readLine();
         if (line == null ) {
             exceptionThrown = true;
             logger.error( "Unexpected null line found while reading output stream!");
         }
             
      } catch (IOException e) {
         exceptionThrown = true;
      } 

      if ( exceptionThrown ) {
         logger.error("Error occured when reading the output of " + EXPLICIT_RIGHTS_CMD);
         throw new CollectorException( "HCVHC0013E",
                                         COMMON_MESSAGE_CATALOG,
                                         "An error occurred when attempting to read the output from the following executable file: {0}.",
                                         new Object[] { new String( EXPLICIT_RIGHTS_CMD ) } );         
      } else
         logger.debug("Read line: " + line);
      
      return line;
   }
   
   /**
    * Read until the entries delimiter has been consumed
    */
   private void consumeReader(BufferedReader reader) throws CollectorException {
      // Returns at once when the delimiter is the very next line; otherwise keeps reading until it
      // is consumed. Reaching end of stream first throws through readLine.
      if ( ENTRIES_DELIM.equals( readLine( reader ) ) ) 
         return;

      while ( !ENTRIES_DELIM.equals( readLine(reader)) );
   }
   
      
   /**
    * Class used to filter out unwanted files when listing directory entries.
    */
   class FileSearchFilter implements FilenameFilter {

      /**
       * The pattern is the last path component from retrieveActualFilesList and is applied to
       * directories as well as files.
       */
      private String filter;

      public FileSearchFilter(String filter) {
         this.filter = filter;
      }

      public boolean accept(File dir, String name) {
         boolean returnValue = false;

         // Determine if the file name passed corresponds to filter
         if (this.filter.equals("*") || this.filter.equals("*.*"))
            returnValue = true;
         else if (this.filter.startsWith("*")) {
            if (name.endsWith(this.filter.substring(1)))
               returnValue = true;
         } else if (this.filter.endsWith("*")) {
            if (name.startsWith(filter.substring(0, filter.indexOf('*'))))
               returnValue = true;
         }
         return returnValue;
      }
   }   

}
