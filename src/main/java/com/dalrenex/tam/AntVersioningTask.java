/*
 * Increments the build number in a manifest's Implementation-Version attribute during an Ant
 * build. execute loads the manifest file as properties, rewrites that attribute as
 * major.minor.build plus host name and timestamp, saves the manifest, then writes the bare version
 * to a second properties file. Both setters must run before execute, since it reads both file
 * names.
 */
package com.dalrenex.tam;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class AntVersioningTask extends Task {
  private String manifestFileName;
  private String outputPropertyFile;

  public void setManifestFile(String manifestFileName) {
    this.manifestFileName = manifestFileName;
  }

  public void setOutputPropertyFile(String propFile) {
    this.outputPropertyFile = propFile;
  }

  public AntVersioningTask() {
  }

  public void execute() throws BuildException {

    try {
      //Load the manifest file into memory
      Properties prop = new Properties();
      File f = new File(manifestFileName);
      System.out.println("Processing Manifest File: "+f.getAbsolutePath());
      FileInputStream in = new FileInputStream(f);
      prop.load(in);
      in.close();

      //Get the version info
      String versionStr = prop.getProperty("Implementation-Version");
      System.out.println("Processing version String: "+versionStr);

      // Only the first space-separated token holds the number, so any host and timestamp after it
      // are discarded and rebuilt below.
      String[] tokens = versionStr.split(" ");
      String firstToken = tokens[0];

      System.out.println("First Token: "+firstToken);

      //extract the major and minor, and build from the build token
      int idx = firstToken.lastIndexOf(".");
      // Splits at the last dot: for "1.2.7", idx is 3, so "1.2" is kept and "7" is parsed and
      // incremented to 8.
      String tokenToKeep = firstToken.substring(0,idx);
      String buildToken = firstToken.substring(idx+1);

      System.out.println("Token to keep: "+tokenToKeep);
      System.out.println("Build Token to increment: "+buildToken);

      //increment the build number and append to the major and minor
      int buildNumber = Integer.parseInt(buildToken);
      buildNumber++;

      //Get the machine name
      String hostname = InetAddress.getLocalHost().getCanonicalHostName();

      //Build time
      Timestamp tstamp = new Timestamp(System.currentTimeMillis());

      //Construct the new Implementation version line and store back
      String newVersion = tokenToKeep+"."+buildNumber+" "+hostname+" ("+tstamp.toString()+")";
      System.out.println("New Version Line: "+newVersion);
      prop.put("Implementation-Version", newVersion);

      //Store back the manifest
      storeProperies(prop);

      //Store the major.minor.build to the output properties file
      storeVersionToOutputPropertiesFile(tokenToKeep+"."+buildNumber);

    } catch (Exception e) {
      // Any failure, including a missing attribute or a non-numeric build token, surfaces to Ant
      // as a BuildException.
      throw new BuildException(e);
    }
  }

  private void storeVersionToOutputPropertiesFile(String newVersion) throws FileNotFoundException {
    // Replaces the whole output file with one line, for example version.string=1.2.8.
    PrintWriter writer = new PrintWriter(new FileOutputStream(this.outputPropertyFile));
    writer.println("version.string="+newVersion);
    writer.close();
  }

  /**
   * Rewrites the manifest as "key: value" lines in the Properties table's iteration order, which
   * need not match the original file's line order.
   */
  private void storeProperies(Properties prop) throws IOException {
    PrintWriter writer = new PrintWriter(new FileWriter(manifestFileName));
    for(Iterator<Object> itr = prop.keySet().iterator(); itr.hasNext(); ) {
      String key = (String)itr.next();
      writer.println(key+": "+prop.getProperty(key));
    }
    writer.close();
  }
  

}
