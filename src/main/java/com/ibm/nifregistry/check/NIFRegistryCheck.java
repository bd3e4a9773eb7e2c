package com.ibm.nifregistry.check;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/*
 * Removes entries in the user's NIFRegistry file if a corresponding entry matches the installation location of NIF
 * installed entity.
 */
@SuppressWarnings("javadoc")
public class NIFRegistryCheck {
    /**
     * Main entry method
     * 
     * @param args requires the NIF Install directory as an argument.
     * @return 0 on successful call, -1 on failure.
     */
    public static int run(String args[])
    {
        if (args.length < 1) {
            System.out.println("Requires the Install Directory as an argument");
            return -1;
        }
        String installPath = args[0];
        checkNIFRegistry(installPath);

        // Returns 0 whenever an argument is given, even if the registry is missing or processing
        // stops early.
        return 0;
    }

    /**
     * Main entry method
     * 
     * @param args requires the NIF Install directory as an argument.
     */
    public static void main(String[] args) {
        // The result of run is discarded, so main always exits normally.
        run(args);
    }

    private static void checkNIFRegistry(String installPath) {
        // Remove the entry specified by installPath from the user's NIFRegistry, if present.
        String userNIFRegistryPath = null;
        String osName = System.getProperty("os.name");
        // Windows keeps the registry under WINDIR; the other platforms use fixed paths.
        if (osName.contains("Windows")) {
            String dir = System.getenv("WINDIR");
            File nifFile = new File(dir, ".nifregistry");
            userNIFRegistryPath = nifFile.getPath();
        }
        else if (osName.contains("Linux") || osName.contains("Solaris") || osName.contains("SunOS") || osName.contains("HP-UX")) {
            userNIFRegistryPath = "/opt/.ibm/.nif/.nifregistry";
        }
        else if (osName.contains("AIX")) {
            userNIFRegistryPath = "/usr/.ibm/.nif/.nifregistry";
        }
        else {
            System.out.println("Unable to determine platform: '" + osName + "'. Submit request to update the NIFRegistry tool. Abort.");
            return;
        }

        if (userNIFRegistryPath != null) {
            File userNIFRegistryFile = new File(userNIFRegistryPath);
            if (userNIFRegistryFile.exists()) {
            	boolean changed = false;
            	List<String> searchStrings = new ArrayList<String>();
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = null;
                Document document = null;
				try {
					// do not resolve external entities or DTDs
					documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					documentBuilderFactory.setExpandEntityReferences(false);
					documentBuilder = documentBuilderFactory.newDocumentBuilder();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
					return;
				}
				try {
					// A file that fails to parse is left as it is.
					document = documentBuilder.parse(userNIFRegistryFile);
				} catch (SAXException e) {
					e.printStackTrace();
					return;
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
                Element rootElement = document.getDocumentElement();                
                NodeList childNodesOfRootElement = rootElement.getChildNodes();
                // Any other root name leaves changed false and the file untouched.
                if (rootElement.getNodeName().equals("nifregistry")) {
                    // remove entries listed as 'pak'
                    for (int i = 0; i < childNodesOfRootElement.getLength(); i++) {
                    	Node childNode = childNodesOfRootElement.item(i);
                        // Text and other nodes are skipped; only "pak" and "product" elements are
                        // compared.
                        if (childNode.getNodeName() != null && childNode.getNodeName().equals("pak")) {
                            String installrooturi = childNode.getAttributes().getNamedItem("installrooturi").getNodeValue();
                            try {
								URI listedURI = new URI(installrooturi);
	                            // getPath() yields the decoded path, so "file:/opt/my%20app"
	                            // becomes "/opt/my app" before comparing.
	                            File listedFile = new File(listedURI.getPath());
	                            File targetFile = new File(installPath);
	                            // Canonical forms let different spellings of one directory compare
	                            // equal, e.g. "file:/opt/app/" and "/opt/app/../app" both give
	                            // "/opt/app".
	                            String listedStr = listedFile.getCanonicalPath();
	                            String targetStr = targetFile.getCanonicalPath();
	                            if (listedStr.equals(targetStr)) {
	                            	// mark for deletion
	                            	changed = true;
	                            	searchStrings.add("installrooturi=\"" + installrooturi + "\"");
	                            }
							} catch (URISyntaxException e) {
								// ignore exception creating URI, etc.
							} catch (IOException e) {
								// ignore exception converting to Canonical path
							}
                        }
                        // remove entries listed as 'product'
                        if (childNode.getNodeName() != null && childNode.getNodeName().equals("product")) {
                            String installrooturi = childNode.getAttributes().getNamedItem("installrooturi").getNodeValue();
                            try {
								URI listedURI = new URI(installrooturi);
	                            File listedFile = new File(listedURI.getPath());
	                            File targetFile = new File(installPath);
	                            String listedStr = listedFile.getCanonicalPath();
	                            String targetStr = targetFile.getCanonicalPath();
	                            if (listedStr.equals(targetStr)) {
	                            	// mark for deletion
	                            	changed = true;
	                            	searchStrings.add("installrooturi=\"" + installrooturi + "\"");
	                            }
							} catch (URISyntaxException e) {
								// ignore exception creating URI, etc.
							} catch (IOException e) {
								// ignore exception converting to Canonical path
							}
                        }
                    }
                }
                
                if (changed) {
	                // Do delete
	                String newLine = null;
	                try {
						BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(userNIFRegistryPath), "UTF-8"));
						// The filtered copy goes to a sibling file ending in "2", and the original
						// is touched only after the copy is fully written.
						OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(userNIFRegistryPath + '2'), "UTF-8");
						while((newLine = in.readLine()) != null) {
						    // Matching is on raw text, so a line is dropped only if it holds the
						    // attribute exactly as written here, with double quotes. A line goes
						    // if it holds the attribute of any matched entry.
						    boolean matched = false;
						    for (int j = 0; j < searchStrings.size(); j++) {
						        matched = matched || newLine.contains(searchStrings.get(j));
						    }
						    if(!matched) {
						        // Every kept line ends in "\n" whatever the platform, so CRLF
						        // endings become LF.
						        out.write(newLine + "\n");
						    }
						}
						in.close();
						out.close();
	                } catch (FileNotFoundException e) {
						e.printStackTrace();
						return;
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}
	                
	                // replace originals with the modified
	                File inFile = new File(userNIFRegistryPath);
					File outFile = new File(userNIFRegistryPath + '2');
					// The original is deleted first because renaming onto an existing file is not
					// portable with File.renameTo.
					inFile.delete();
					outFile.renameTo(inFile);
                }
            }
        }
    }

}
