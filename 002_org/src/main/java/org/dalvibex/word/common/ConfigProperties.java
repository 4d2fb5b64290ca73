/*
 * Reads key=value lines from a stream into an ordered map and offers typed lookups with defaults.
 * load keeps the stream and calls reload, which resets that stream, wraps it in a reader with the
 * chosen charset, clears the map and the errType setting, and parses again, so reload can be
 * called repeatedly on the same data. Blank lines and lines starting with # are skipped, and the
 * special key errType is taken as a setting rather than a property. clone copies the map but
 * shares the stream and reader.
 */
package org.dalvibex.word.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.common.util.ImageSignature;

import system.io.UnicodeReader;
import system.lang.Int32;
import system.xml.XmlBoolean;
import system.xml.XmlUrlResolver;

/**
 * 此类的作用是读取配置文件的每一行
 */
public class ConfigProperties implements Cloneable {
	static final public Logger log = Logger.getLogger(ConfigProperties.class);
	/**
	 * These values match the cases of the switch in loadProperties; -1 in errType means no errType
	 * line has been read.
	 */
	static final public int ERR_TYPE_throwException = 1;
	static final public int ERR_TYPE_override = 2;

	private int errType=-1;

	private String charsetName;
	private InputStream inputStream;


	private BufferedReader reader;
	/**
	 * Insertion-ordered, so getPropertyNames returns keys in the order they first appeared in the
	 * file.
	 */
	private LinkedHashMap<String,String> properties=new  LinkedHashMap<String,String>(50)  ;
	/**
	 * Defaults the charset to UTF-8 in the one-argument overload.
	 */
	public void load(InputStream fileName, String charsetName) throws IOException {
		inputStream= XmlUrlResolver.toByteArrayInputStream(fileName);
		this.charsetName=charsetName;
		reload();
	}

	public void load(InputStream fileName) throws IOException {
		load(fileName,"UTF-8");
	}

	/**
	 * Needs a stream whose reset returns to the start, otherwise a second reload would read
	 * nothing.
	 */
	public void reload()  {
		try {
			InputStream c = inputStream;
			if(c!=null) {

				c.reset();
				this.reader=new BufferedReader(new UnicodeReader(c, charsetName));
			}else{
				log.error("stream is null");
			}
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		// A null stream only logs, and the map is still cleared here, so lookups then return
		// nothing unless an earlier reader remains.
		properties=new  LinkedHashMap<String,String>(50)  ;
		errType=-1;
		try{
			loadProperties();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 动态加载，现在下线了
	 */
	public void dynamicReload() {
	}
	
	private void  loadProperties() throws IOException{
		// Without a reader the map stays as reload left it, which is empty.
		if(this.reader==null) return;
		for(String line=reader.readLine();line!=null;line=reader.readLine()){
			line=line.trim();
			if(line.length()==0){
				continue;
			}else if(line.startsWith("#")){
				continue;
			}else{
				// Splits at the first '=', so the value may itself contain '='; the line "a = b=c"
				// gives key a and value b=c, both trimmed.
				int p=line.indexOf('=');
				if(p==-1){
					System.out.println("invalid line:"+line);
				}else{
					String key=line.substring(0,p).trim();
					String value=line.substring(p+1).trim();
					// errType is read as a setting and is not stored as a property. A second
					// errType line in the same load throws.
					if(key.equals("errType")){
						// A non-numeric errType makes parseInt throw NumberFormatException, and
						// like this exception it is not caught by reload, so it reaches the caller
						// of load.
						if(this.errType!=-1){
							throw new IllegalArgumentException("set errType should be only once");
						}
						this.errType =Integer.parseInt(value);continue;
					}
					//# -1 not set
					//#  1 throwException
					//#  2 override default
					int errType=2;//始终以覆盖为准
					switch (errType) {
					case -1:
						break;
					case 1:
						if(properties.containsKey(key)){
							throw new IllegalArgumentException("repeat key:"+key);
						}
						break;
					case 2 :
						break;
					default:
						throw new IllegalArgumentException("invalid errType:"+errType);
					}
					properties.put(key,value);
				}
			}
		}
	}
	public String getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * An empty value counts as missing here, unlike getProperty and the one-argument getString,
	 * which return it as found.
	 */
	public String getString(String key, String defaultValue) {
		String val = properties.get(key);
		return StringUtils.isEmpty(val) ? defaultValue : val;
	}

	public  String getString(String key){
		return properties.get(key);
	}

	/**
	 * Parsing of non-empty text is delegated to XmlBoolean.valueOf; empty or absent gives the
	 * default.
	 */
	public  boolean getBoolean(String key, boolean defaultValue) {
		String str = getProperty(key);
		if (!StringUtils.isEmpty(str)) {
			return XmlBoolean.valueOf(str);
		}
		return defaultValue;
	}


	public  int getInt32(String key, int defaultValue) {
		String str = getProperty(key);
		if (!StringUtils.isEmpty(str)) {
			return Int32.parse(str,defaultValue);
		}
		return defaultValue;
	}

	/**
	 * Returns the live map, so changes by a subclass show in every lookup.
	 */
	protected LinkedHashMap<String, String> getMap() {
		return properties;
	}

	public void setCharsetName(String charsetName) {
		this.charsetName = charsetName;
	}

	public void setInputStream(InputStream in) {
		this.inputStream = in;
	}

	/**
	 * Live key view of the map; it reflects later setProperty calls and reloads only until reload
	 * replaces the map.
	 */
	public Collection<String> getPropertyNames() {
		return properties.keySet();
	}
	@Override
	public ConfigProperties clone(){
		try {
			ConfigProperties m=(ConfigProperties) super.clone();
			if(this.properties!=null) {
				m.properties = new LinkedHashMap<String, String>(50);
				m.properties.putAll(this.properties);
			}
			return m;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return this;
		}
	}

	public void setProperty(String propname, String value) {
		properties.put(propname,value);		
	}
	
	public ImageSignature[] getImageSignatures(String sourceSystem) {
		return null;
	}

	/**
	 * Tries instance.id, then instance_id, then 1; because getString treats an empty value as
	 * missing, an empty instance.id falls through to the next key.
	 */
	public String getInstanceId(){
		return getString("instance.id",getString("instance_id","1"));
	}
}
