package com.dalrenex.tam;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;

/**
 * Installer that runs from inside its own jar. It loads installer.properties, resolves each
 * parameter, expands ${...} references, extracts the jar under install.root/instance.name and then
 * rewrites tokens in the listed files.
 */
public class ExtendedInstallPackage {
  private Properties instProperties = new Properties();
  private HashMap<String, String> promptMap = new HashMap<String, String>();
  /*** One reader on the standard input for all the answers ***/
  private BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));

  /*** Whether installation to happen in command line interactive mode or not ***/
  public static boolean interactive = false;
  
  public static void main(String[] args) throws Exception {
    // "-i" as the first argument turns on interactive prompting
    if(args != null && args.length > 0 && args[0].equals("-i")) {
      interactive = true;
    }

    System.out.print(System.getProperty("line.separator"));
    System.out.println("****************************************************************************");
    System.out.println("****************************************************************************");
    displayManifest();
    System.out.println("****************************************************************************");
    System.out.println("****************************************************************************");
    System.out.print(System.getProperty("line.separator"));
    System.out.print(System.getProperty("line.separator"));
    System.out.print(System.getProperty("line.separator"));


    //Create the ExtendedInstallPackage instance
    ExtendedInstallPackage installer = new ExtendedInstallPackage();

    //load the installer properties.
    installer.loadInstallerProperties();

    //Get the values for all parameters that need to tweaked in properties files and do substitutions
    //for values that might already have been defined in pre-defined variables
    //this will populate the promptMap Map.
    installer.checkPrompts();

    //read the install.root from the installer params
    String installRoot = installer.getParameter("install.root");
    
    //Get the installation name from the installer params
    System.out.print("Enter Installation Name (eg: cha, aha): ");
    // The name comes from the instance.name parameter already resolved by checkPrompts. No new
    // input is read here.
    String instName = installer.getParameter("instance.name");

    //Get the name of JAR file (within which this instance exists) and the directories that need to be extracted.
    String jarFile = installer.getJarFileName();
    System.out.println("Jar File Name: "+jarFile);

    System.out.print(System.getProperty("line.separator"));
    System.out.print(System.getProperty("line.separator"));
    System.out.print(System.getProperty("line.separator"));

    System.out.println("****************************************");
    System.out.println("Install Root: "+installRoot);
    System.out.println("Installation Name: "+instName);
    System.out.println("Jar File Name to extract: "+jarFile);
    System.out.println("****************************************");

    //Check whether the directories already exist and ask if they should be overwritten
    if(!installer.checkPaths(installRoot, instName)) {
      System.out.println("Please correct the above error(s) and try again.");
      System.exit(-1);
    }

    //Extract the directories and files into the install root
    installer.extractDirectories(installRoot+"/"+instName, jarFile);

    //Replace the tokens in the files of the directories.
    installer.doFileSubstitutions();
  }

  /**
   * Must run after extractDirectories, because the files it edits are the extracted ones. The file
   * names are taken after ${...} expansion, so they can point into the new install directory.
   */
  public void doFileSubstitutions() throws IOException {
    //get the names of the patterns to replace
    String patternNames = instProperties.getProperty("replace.token.patern.names");
    // Lists are split on exactly ", ", so "a,b" is read as one name. The property key must be
    // spelled exactly as here in installer.properties.
    String[] pnArray = patternNames.split(", ");

    //loop through the patterns to replace
    for(int i = 0; i < pnArray.length; i++) {
      String pattern = pnArray[i];
      String patternKey = instProperties.getProperty(pattern+".replace.token.pattern.key");
      String patternValue = instProperties.getProperty(pattern+".replace.token.pattern.value");
      String files = instProperties.getProperty(pattern+".replace.token.pattern.files");

      System.out.println("Substituting "+patternKey+" with "+patternValue+" in files: "+files);

      //split the list of files
      String[] fileArray = files.split(", ");

      //Go through each file and do the substitution
      for(int fcount = 0; fcount < fileArray.length; fcount++) {
        String filename = fileArray[fcount];

        StringBuffer fbuffer = new StringBuffer();
        String line = null;
        // Each file is rebuilt line by line with the platform line separator, so line endings are
        // normalised and the result always ends with a separator.
        BufferedReader reader = new BufferedReader(new FileReader(filename));
        while((line = reader.readLine()) != null) {
          fbuffer.append(line);
          fbuffer.append(System.getProperty("line.separator"));
        }
        String fileStr = fbuffer.toString();
        // patternKey is used as a regular expression. The value is quoted, so '$' and '\' in it
        // stay literal.
        fileStr = fileStr.replaceAll(patternKey, Matcher.quoteReplacement(patternValue));
        reader.close();

        PrintWriter writer = new PrintWriter(new FileWriter(filename));
        writer.print(fileStr);
        writer.close();
      }
    }
    
  }

  public void loadInstallerProperties() throws IOException {
    // installer.properties is read from the root of the classpath, which is the installer jar.
    InputStream stream = ClassLoader.getSystemResourceAsStream("installer.properties");
    instProperties.load(stream);
    stream.close();

    String hostname = InetAddress.getLocalHost().getCanonicalHostName();
    System.out.println("\n\n\n\n\n\n\n\n\n\n\n\nHost: "+hostname+"\n\n\n\n\n\n\n\n\n\n\n\n");
    // host.name is preset so that ${host.name} can resolve. A parameter whose system parameter
    // name is host.name overwrites it.
    promptMap.put("host.name", hostname);


  }

  /**
   * For each parameter, the value is the system property named by <param>.system.parameter.name.
   * If that is missing, the value is read from the console in interactive mode, or taken from
   * <param>.default.value otherwise. The value is stored under the system parameter name, not the
   * parameter name, so getParameter("install.root") needs a parameter mapped to install.root.
   */
  public void checkPrompts() throws IOException {
    String params = instProperties.getProperty("parameter.names");
    String[] paramArr = params.split(", ");

    for (int i = 0; i < paramArr.length; i++) {
      String spKey = paramArr[i] + ".system.parameter.name";
      String systemParamName = instProperties.getProperty(spKey);

      String systemParamValue = null;
      if (systemParamName != null) {
        System.out.println("Getting "+systemParamName+" from the system.");
        systemParamValue = System.getProperty(systemParamName);
      }

      //if there was no system variable setup under the id, ask the user in interactive mode,
      //otherwise use the default value from the installer properties.
      if (systemParamValue == null) {
        if(interactive) {
          String promptName = paramArr[i] + ".prompt";
          String promptValue = instProperties.getProperty(promptName);

          //Get the new value of the parameter values.
          System.out.print(promptValue);
          systemParamValue = stdin.readLine();
        }
        else {
          systemParamValue = instProperties.getProperty(paramArr[i] + ".default.value");
        }

      }

      //Store the value for the prompt
      promptMap.put(systemParamName, systemParamValue);
    }

    //go through all the values in the prompt map and check for substitution patterns and substitute those with the
    //values defined in the prompt map
    while (checkSubstitutions()) {
    }

    // Each pass replaces one ${name} per value, covering all its occurrences. The passes repeat
    // until none finds "${", so nested references take several passes. Prompt values are expanded
    // first so property values pick up resolved prompts.
    while (checkPropertySubstitutions()) {
    }

    System.out.println("PromptMap: "+promptMap);
    System.out.println("Properties: "+instProperties);
  }

  private boolean checkSubstitutions() {
    boolean foundSub = false;
    String value = null;
    for (Iterator<String> itr = promptMap.keySet().iterator(); itr.hasNext();) {
      String key = itr.next();
      value = promptMap.get(key);
      //if a substitution to be made, check whether the ${***} var under question is available
      int idx1 = value.indexOf("${");
      if (idx1 >= 0) {
        System.out.println("Found substitution to be performed in " + value);
        foundSub = true;
        // Example: "${a}/x/${b}" has every ${a} replaced in one pass and ${b} in the next. A name
        // with no value anywhere makes getValueForKey return null, and quoteReplacement then
        // throws.
        int idx2 = value.indexOf("}", idx1 + 2);
        String paramToSub = value.substring(idx1 + 2, idx2);
        System.out.println("Replacing param: " + paramToSub);
        value = value.replaceAll("\\$\\{" + paramToSub + "\\}", Matcher.quoteReplacement(getValueForKey(paramToSub)));
        promptMap.put(key, value);
      }
    }

    return foundSub;
  }

  private boolean checkPropertySubstitutions() {
    boolean foundSub = false;
    String value = null;
    System.out.println("Prompt Map ---------------> "+promptMap+"\n\n\n\n\n\n\n\n\n\n\n\n");
    for (Iterator<Object> itr = instProperties.keySet().iterator(); itr.hasNext();) {
      String key = (String)itr.next();
      value = instProperties.getProperty(key);
      //if a substitution to be made, check whether the ${***} var under question is available
      int idx1 = value.indexOf("${");
      if (idx1 >= 0) {
        System.out.println("(PROP)Found substitution to be performed in " + value);
        foundSub = true;
        int idx2 = value.indexOf("}", idx1 + 2);
        String paramToSub = value.substring(idx1 + 2, idx2);
        System.out.println("Replacing param: " + paramToSub);
        value = value.replaceAll("\\$\\{" + paramToSub + "\\}", Matcher.quoteReplacement(getValueForKey(paramToSub)));
        instProperties.setProperty(key, value);
      }
    }

    return foundSub;
  }

  /**
   * Lookup order is system property, then the prompt map, then the installer properties. The first
   * non-null value wins.
   */
  private String getValueForKey(String key) {
    //first check for a system value of the key
    String val = System.getProperty(key);
    //if that returns null, check for a prompt-defined value
    if (val == null) {
      val = promptMap.get(key);
    }
    //if that return null, check for a value in the property files
    if (val == null) {
      val = (String) instProperties.get(key);
    }
    return val;
  }


  public String getParameter(String key) {
    return promptMap.get(key);
  }

  /***
   * Extract all the entries of the given jar file, except this installer class, to
   * the specified location.
   *
   * @param instDir The directory under which the entries are extracted.
   * @param jarFileName The jar file to extract.
   */
  public void extractDirectories(String instDir, String jarFileName) throws IOException {
    //Create the installation directory
    File f = new File(instDir);
    // mkdir creates only the last level, so its parent must exist, which checkPaths verifies. The
    // result is ignored, so an existing directory is reused.
    f.mkdir();
    
    

    JarFile jarFile = new JarFile(jarFileName);
    //Iterate over the Jar file and get the name of the entry
    Enumeration<JarEntry> en = jarFile.entries();
    byte[] buf = new byte[1024];
    while (en.hasMoreElements()) {
      ZipEntry entry = en.nextElement();

      //do not extract the class file of this installer class
      String myClassName = getClass().getName().replace('.', '/') + ".class";
      if (entry.getName().equals(myClassName)) {
        continue;
      }

      if (entry.isDirectory()) {
        File dirFile = new File(instDir, entry.getName());
        dirFile.mkdirs();
      }
      else {
        // Entry names are resolved relative to instDir, keeping the jar's directory layout.
        File entryFile = new File(instDir, entry.getName());
        System.out.println("Extracting file: " + entry.getName());
        FileOutputStream out = new FileOutputStream(entryFile);
        InputStream in = jarFile.getInputStream(entry);

        //Transfer bytes from the ZIP file to the output file
        int nRead;
        while (true) {
          nRead = in.read(buf, 0, buf.length);
          // read returns -1 at end of entry, which ends the copy.
          if (nRead <= 0) {
            break;
          }
          out.write(buf, 0, nRead);
        }

        //Close the streams
        in.close();
        out.close();
      }
    }
    jarFile.close();
  }

  /**
   * Receives the install root despite the parameter name. It requires an existing writable
   * directory. If the target already exists, it asks on standard input even in non-interactive
   * mode, and only an exact "yes" continues.
   */
  public boolean checkPaths(String jbossHome, String instName) throws IOException {
    File f = new File(jbossHome);
    if (!f.exists()) {
      System.out.println("File/Directory with name " + jbossHome + " does not exist.");
      return false;
    }

    if (!f.isDirectory()) {
      System.out.println(jbossHome + " is not a directory.");
      return false;
    }

    if (!f.canWrite()) {
      System.out.println("The Directory " + jbossHome + " is not writable.");
      return false;
    }

    f = new File(jbossHome + "/" + instName);

    if (f.exists()) {
      System.out.println("File/Directory " + jbossHome + "/" + instName + " already exists.");

      System.out.print("Do you want to overwrite (yes/no): ");
      String response = stdin.readLine();
      if (!response.equals("yes")) {
        return false;
      }
    }

    return true;
  }


  /***
   * Get the name of the jar file in which this class is currently existing.
   *
   * @return The name of the jar file.
   */
  public String getJarFileName() throws IOException {
    // The resource URL has the form "jar:file:/opt/x.jar!/com/...class". Dropping the 9-character
    // prefix and everything from "!/" leaves "/opt/x.jar", and URI decoding turns escapes such as
    // %20 back into characters. This requires running from a jar file.
    String myClassName = "com/dalrenex/tam/ExtendedInstallPackage.class";

    URL urlJar = ClassLoader.getSystemResource(myClassName);
    System.out.println("Resource("+myClassName+"): "+urlJar);
    String urlStr = urlJar.toString();
    int from = "jar:file:".length();
    int to = urlStr.indexOf("!/");
    return new File(URI.create("file:" + urlStr.substring(from, to))).getPath();
  }

  /***
   * Displays information from the MANIFEST.MF of the jar file from which this file
   * was instantiated. This file gives the version of the distribution as well as
   * information on how the files were instantiated.
   */
  public static void displayManifest() {

    //this should be the name of the package that has the MF info for this install
    Package pack = Package.getPackage("com.dalrenex.tam");

    // The values come from the manifest of the jar that defined this package and print as null
    // when an attribute is absent. This block goes to standard error while the rest goes to
    // standard output.
    System.err.println("Specification-Title            : " + pack.getSpecificationTitle());
    System.err.println("Specification-Vendor           : " + pack.getSpecificationVendor());
    System.err.println("Specification-Version          : " + pack.getSpecificationVersion());
    System.err.println("Implementation-Title           : " + pack.getImplementationTitle());
    System.err.println("Implementation-Vendor          : " + pack.getImplementationVendor());
    System.err.println("Implementation-Version         : " + pack.getImplementationVersion());
  }
}
