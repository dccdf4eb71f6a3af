/*
 * Runs the collector end to end: each test creates files with chosen POSIX permissions under a
 * temporary folder, passes their paths to collect as FILE values, and checks the returned tables
 * and the text printed to standard output. collect captures standard output into the output field,
 * so output holds only what the most recent collect call printed. rows and names drop each table's
 * column-name row. names also checks that each id equals its position, so permission rows can be
 * joined back to file and user names by list index.
 */
package win.multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the collector as the host does, with the stand-in ExplicitRights.exe (stubs/) on PATH, over
 * files made in a folder below EXPLICIT_TEST_DIR, which surefire sets.
 */
public class ExplicitRightsV1Test {

   /**
    * Environment variable naming the base directory; it both roots the temporary folder and,
    * written as %EXPLICIT_TEST_DIR%, tests variable expansion.
    */
   private static final String TEST_DIR = "EXPLICIT_TEST_DIR";

   @Rule
   public TemporaryFolder folder = new TemporaryFolder( new File( System.getenv( TEST_DIR ) ) );

   /**
    * Text printed during the last collect call; it is assigned in the finally block, so it is
    * filled even when executeV2 throws.
    */
   private String output;

   private Message[] collect( String[] files ) {
      ExplicitRightsV1 collector = new ExplicitRightsV1();
      collector.setParameterValues( "FILE", new Vector( Arrays.asList( files ) ) );
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      PrintStream stdout = System.out;
      System.setOut( new PrintStream( buffer, true ) );
      try {
         return collector.executeV2();
      } finally {
         System.setOut( stdout );
         output = buffer.toString();
      }
   }

   /**
    * The data rows of a table, after checking that its column names come first
    */
   private static List rows( Message message, String firstColumn ) {
      List data = new ArrayList( message.getDataVector() );
      // The first row holds the column names; checking its first name confirms the table, and
      // removing it leaves only data rows.
      assertEquals( firstColumn, ( (Object[]) data.remove( 0 ) )[0] );
      return data;
   }

   /**
    * The names of an id table (files or users), at their ids
    */
   private static List names( Message message, String firstColumn ) {
      List rows = rows( message, firstColumn ), names = new ArrayList();
      for (int i = 0; i < rows.size(); i++) {
         // Column 1 is the id; asserting it equals i makes a name's list index its id, which
         // callers rely on when indexing files and users.
         assertEquals( new Integer( i ), ( (Object[]) rows.get( i ) )[1] );
         names.add( ( (Object[]) rows.get( i ) )[0] );
      }
      return names;
   }

   /**
    * Joins row[from] up to row[to - 1]; for example, 2 to 23 joins 21 values, the width of the
    * expected permission strings.
    */
   private static String digits( Object[] row, int from, int to ) {
      StringBuilder digits = new StringBuilder();
      for (int i = from; i < to; i++) {
         digits.append( row[i] );
      }
      return digits.toString();
   }

   private File file( String name, String mode ) throws Exception {
      File file = new File( folder.getRoot(), name );
      // mkdirs lets names such as "all/sub/y.txt" make their folders; the explicit permissions
      // keep the umask from changing the expected rows.
      file.getParentFile().mkdirs();
      file.createNewFile();
      Files.setPosixFilePermissions( file.toPath(), PosixFilePermissions.fromString( mode ) );
      return file;
   }

   @Test
   public void missingFileParameterReturnsTheParserError() {
      Message[] messages = collect( new String[0] );

      assertEquals( 1, messages.length );
      // With no FILE values the parser rejects the call, and the single returned table's first row
      // starts with the message id.
      assertEquals( "PARAM0001E", ( (Object[]) messages[0].getDataVector().get( 0 ) )[0] );
   }

   @Test
   public void collectsFourJoinedTables() throws Exception {
      File plain = file( "plain.txt", "rw-r-----" );
      File open = file( "open.txt", "rw-rw-rw-" );
      PosixFileAttributes attributes = Files.readAttributes( plain.toPath(), PosixFileAttributes.class );
      // Owner and group are read back rather than assumed, since they depend on the account
      // running the build.
      String owner = attributes.owner().getName(), group = attributes.group().getName();

      Message[] messages = collect( new String[] { plain.getPath(), open.getPath() } );

      assertEquals( 4, messages.length );
      List files = names( messages[0], "FILE_NAME" ), users = names( messages[1], "USER_NAME" );
      assertEquals( 2, files.size() );
      // containsAll, because the user table may hold more names than these three.
      assertTrue( users.containsAll( Arrays.asList( new String[] { owner, group, "Everyone" } ) ) );

      List perms = rows( messages[2], "FILE_ID" ), found = new ArrayList();
      for (int i = 0; i < perms.size(); i++) {
         Object[] row = (Object[]) perms.get( i );
         // Column 23 holds an error code; null on every row means no file failed.
         assertNull( row[23] );
         found.add( files.get( ( (Integer) row[0] ).intValue() ) + " " + users.get( ( (Integer) row[1] ).intValue() ) + " " + digits( row, 2, 23 ) );
      }
      List expected = new ArrayList( Arrays.asList( new String[] {
            plain + " " + owner + " 011111011111111000000",
            plain + " " + group + " 010010001001001000000",
            plain + " Everyone 000000000000001000000",
            open + " " + owner + " 011111011111111000000",
            open + " " + group + " 011111011111001000000",
            open + " Everyone 011111011111001000000" } ) );
      // Both lists are sorted because only the set of rows is checked, not their order.
      Collections.sort( expected );
      Collections.sort( found );
      assertEquals( expected, found );

      List labels = rows( messages[3], "FILE_ID" );
      // Only open.txt has a row in the fourth table.
      assertEquals( 1, labels.size() );
      Object[] label = (Object[]) labels.get( 0 );
      assertEquals( open.getPath(), files.get( ( (Integer) label[0] ).intValue() ) );
      assertEquals( "4096 000000 100", label[1] + " " + digits( label, 2, 8 ) + " " + digits( label, 8, 11 ) );
   }

   @Test
   public void expandsWildcardsAndVariablesAndSkipsBadEntries() throws Exception {
      String root = folder.getRoot().getPath();
      file( "all/x.txt", "rw-r--r--" );
      file( "all/sub/y.txt", "rw-r--r--" );
      file( "ext/p.ext", "rw-r--r--" );
      file( "ext/q.txt", "rw-r--r--" );
      file( "ext/sub/r.ext", "rw-r--r--" );
      file( "v.txt", "rw-r--r--" );
      // Resolves to root + "/v.txt" because the temporary folder sits directly under that
      // directory; it is given twice to check that a duplicate yields one file entry.
      String variable = "%" + TEST_DIR + "%/" + folder.getRoot().getName() + "/v.txt";

      Message[] messages = collect( new String[] { root + "/all/*", root + "/ext/*.ext", variable, variable,
                                                   root + "/missing.txt", "%NO_SUCH_VARIABLE%/x.txt", "*.txt" } );

      List files = names( messages[0], "FILE_NAME" );
      Collections.sort( files );
      assertEquals( Arrays.asList( new String[] { root + "/all/sub", root + "/all/sub/y.txt", root + "/all/x.txt",
                                                  root + "/ext/p.ext", root + "/v.txt" } ), files );
      // Five entries with the same permissions give three rows each: 5 × 3 = 15.
      assertEquals( 15, rows( messages[2], "FILE_ID" ).size() );
      assertTrue( output.contains( "HCVHC0011W File " + root + "/missing.txt does not exist." ) );
      assertTrue( output.contains( "HCVHC0038W An unknown environment variable, NO_SUCH_VARIABLE," ) );
   }

   @Test
   public void executableErrorsGiveErrorRows() throws Exception {
      File dir = folder.newFolder( "errors" );
      // A symbolic link to a file that is never created.
      Files.createSymbolicLink( new File( dir, "gone" ).toPath(), new File( dir, "nothing" ).toPath() );
      Path orphan = file( "errors/orphan", "rw-r--r--" ).toPath();
      // Sets the file's owner to uid 54321; the test expects the account lookup for that owner to
      // fail.
      Files.setAttribute( orphan, "unix:uid", new Integer( 54321 ) );

      Message[] messages = collect( new String[] { dir.getPath() + "/*" } );

      List files = names( messages[0], "FILE_NAME" ), perms = rows( messages[2], "FILE_ID" );
      assertEquals( 2, perms.size() );
      Map codes = new HashMap();
      for (int i = 0; i < perms.size(); i++) {
         Object[] row = (Object[]) perms.get( i );
         // Failed entries carry no permission values, only the code in column 23.
         for (int j = 1; j < 23; j++) {
            assertNull( row[j] );
         }
         codes.put( new File( (String) files.get( ( (Integer) row[0] ).intValue() ) ).getName(), row[23] );
      }
      assertEquals( new Integer( 216 ), codes.get( "gone" ) );
      assertEquals( new Integer( 133215 ), codes.get( "orphan" ) );
      assertTrue( rows( messages[3], "FILE_ID" ).isEmpty() );
      assertTrue( output.contains( "HCVHC0041W An error occurred during the GetFileSecurity API call in the ExplicitRights.exe executable file. The file being processed was "
                                   + dir + "/gone. The error code returned was: 2." ) );
      assertTrue( output.contains( "during the LookupAccountSid API call" ) );
      // NumberFormat uses the default locale, so 1332 appears with that locale's grouping, for
      // example "1,332" in US English.
      assertTrue( output.contains( dir + "/orphan. The error code returned was: " + NumberFormat.getInstance().format( 1332 ) + "." ) );
   }

   @Test
   public void longFileListRunsInBatches() throws Exception {
      // 150 names of more than 200 characters push the combined path length past 25000, which the
      // test takes as forcing the collector to split the list across more than one run.
      char[] longName = new char[200];
      Arrays.fill( longName, 'n' );
      int count = 150, length = 0;
      for (int i = 0; i < count; i++) {
         length += file( "batch/" + i + new String( longName ), "rw-r--r--" ).getPath().length();
      }
      assertTrue( length > 25000 );

      Message[] messages = collect( new String[] { folder.getRoot() + "/batch/*" } );

      List files = names( messages[0], "FILE_NAME" ), perms = rows( messages[2], "FILE_ID" );
      // Distinct names prove that no file is listed twice across batches.
      assertEquals( count, new HashSet( files ).size() );
      int[] perFile = new int[count];
      for (int i = 0; i < perms.size(); i++) {
         perFile[( (Integer) ( (Object[]) perms.get( i ) )[0] ).intValue()]++;
      }
      for (int i = 0; i < count; i++) {
         assertEquals( 3, perFile[i] );
      }
      // No HCVHC warning means no batch failed or was cut short.
      assertFalse( output.contains( "HCVHC" ) );
   }
}
