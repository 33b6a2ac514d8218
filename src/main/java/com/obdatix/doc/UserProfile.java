/*
 * Keeps each user's password, mail, nickname, friends and shared paths in one XML file per user
 * under a static base directory. Loaded profiles go into a process-wide cache keyed by name. init
 * must run first, because it sets the directory every path is built from, and it creates the
 * default user's file if that file is missing. Each change made through the friend, share and
 * update methods rewrites the whole file with save.
 */
package com.obdatix.doc;

import com.talvezo.util.HgConfig;
import com.talvezo.util.HgException;
import com.talvezo.util.XmlUtil;
import com.talvezo.util.TextUtils;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.ErrorLog;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

public class UserProfile {
	/**
	 * Any name other than the default is appended to baseDir with no separator, so baseDir must
	 * end with one. With baseDir /data/u/, the name bob gives /data/u/bob/, while ../x resolves
	 * outside the base and throws.
	 */
	public String getUserDir() {
		if (username.equals(UserProfile.defaultName))
			return baseDir + "/";
		if (!isInsideBaseDir(baseDir + username))
			throw new IllegalArgumentException("无效用户" + username);
		return baseDir + username + "/";
	}

	/**
	 * Canonical paths settle dot segments before the comparison. Adding the separator to the base
	 * keeps /data/u2 from counting as inside /data/u. An IOException counts as outside.
	 */
	private static boolean isInsideBaseDir(String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	public File getConfigFile() {
		return new File(getUserDir() + ".cfg");
	}
	private static String baseDir = "";
	private String username = ""; //用户名
	private String password = ""; //密码
	private String mail = "";
	private ArrayList friends = new ArrayList();
	private ArrayList shares = new ArrayList();
	private String nickname;
	private static final String defaultName = "admin";
	public static final String superName = "xdoc"; //超级用户
	/**
	 * Shared by all threads; getUser reads and fills it inside a synchronized block.
	 */
	public static Map userCache = new HashMap();

	public UserProfile() {
	}

	/**
	 * Writes every field, including both lists. The user's directory is created on the first save,
	 * and HgException is thrown if it cannot be made.
	 */
	public void save() throws Exception {
		Document doc = DocumentHelper.createDocument();
		Element uEle = doc.addElement("user");
		uEle.addElement("password").setText(password);
		uEle.addElement("mail").setText(mail);
		uEle.addElement("nickname").setText(nickname);

		Element friendsEle = uEle.addElement("friends");
		for (int i = 0; i < friends.size(); i++) {
			friendsEle.addElement("friend").setText( (String) friends.get(i));
		}
		Element shareEle = uEle.addElement("shares");
		for (int i = 0; i < shares.size(); i++) {
			shareEle.addElement("share").setText( (String) shares.get(i));
		}
		File file = getConfigFile();
		if(!new File(file.getParent()).exists())
			if(!new File(file.getParent()).mkdirs())
				throw new HgException("用户名" + this.username+"无效");

		XMLWriter writer = new XMLWriter(new FileWriter(file));
		try {
			writer.write(doc);
		} finally {
			writer.close();
		}
	}

	public boolean configExists() {
		return getConfigFile().exists();
	}

	public UserProfile(String username) {
		this.username = username;
	}

	/**
	 * Adds to friends and shares rather than replacing them; getUser calls this once, on a new
	 * instance. A missing file throws.
	 */
	public void load() throws Exception {
		File file = getConfigFile();
		if (file.exists()) {
			try {
				FileReader fr = new FileReader(file);
				Element uEle;
				try {
					uEle = XmlUtil.createSAXReader().read(fr).getRootElement();
				} finally {
					fr.close();
				}
				this.nickname = uEle.elementText("nickname");
				this.password = uEle.elementText("password");
				// A blank stored password becomes the encrypted empty string, so an empty login
				// password then matches it.
				if(password.length() == 0)
					password = UserProfile.encrypt("");
				this.mail = uEle.elementText("mail");

				List frList = uEle.element("friends").elements("friend");
				for (int i = 0; i < frList.size(); i++) {
					this.friends.add(((Element) frList.get(i)).getText());
				}
				List sList = uEle.element("shares").elements("share");
				for (int i = 0; i < sList.size(); i++) {
					this.shares.add(((Element) sList.get(i)).getText());
				}
			}
			catch (Exception e) {
				throw e;
			}
		}
		else {
			throw new Exception("无效用户" + username);
		}
	}

	/**
	 * Backslashes become slashes to match entries stored by setShare. An empty path counts as
	 * shared. Otherwise the path is checked as given, then with as many leading characters removed
	 * as getUserDir() has, so /data/u/bob/docs/a is also checked as docs/a.
	 */
	public boolean isPathShared(String path) {
		path = path.replace('\\', '/');
		return path.length() == 0 || this.shares.contains(path) ||
					 (path.length() > getUserDir().length() && this.shares.contains(path.substring(getUserDir().length())));
	}

	/**
	 * username is the requester and this profile the owner of path. A profile named superName
	 * grants every request, friends get shared paths only, and everyone else is refused.
	 */
	public boolean canAccess(String username, String path) {
		if (this.username.equals(UserProfile.superName))
			return true;
		if (this.friends.contains(username)) {
			return isPathShared(path);
		}
		return false;
	}

	/**
	 * An empty name means the default user. If load throws, nothing is cached, so the next call
	 * tries to load again.
	 */
	public static UserProfile getUser(String username) throws
		Exception {
		if (username.length() == 0)
			username = UserProfile.defaultName;

		synchronized (userCache) {
			if (!userCache.containsKey(username)) {
				UserProfile ret = new UserProfile(username);
				ret.load();
				userCache.put(username, ret);
			}
			return (UserProfile) userCache.get(username);
		}
	}

	/**
	 * When doc.auth is set, the class it names decides from the request alone and username and
	 * password go unused. Otherwise getUser throws for an unknown user rather than returning
	 * false.
	 */
	public static boolean authenticate(HttpServletRequest request, String username, String password) throws Exception {
		if(HgConfig.getConf("doc.auth", "").length() > 0){
			return invokeLogin(HgConfig.getConf("doc.auth", ""), request);
		} else
		return getUser(username).password.equals(encrypt(password));
	}

	/**
	 * The named class needs a public no-argument constructor and a public
	 * login(HttpServletRequest) that returns a boolean. A new instance is made on each call, and
	 * any failure is wrapped in HgException.
	 */
	private static boolean invokeLogin(String loginClass, HttpServletRequest request) throws Exception {
		try {
			Class cl = Class.forName(loginClass);
			Object obj = cl.newInstance();
			return ((Boolean)cl.getMethod("login", new Class[]{HttpServletRequest.class}).invoke(obj, new Object[]{request})).booleanValue();
		} catch (Exception ex) {
			throw new HgException("认证失败", ex);
		}
	}

	/**
	 * Errors while creating the default user are logged, not thrown, so startup goes on.
	 */
	public static void init(String baseDir) {
		UserProfile.baseDir = baseDir;
		UserProfile admin = new UserProfile(UserProfile.defaultName);
		if (!admin.configExists()) {
			HashMap props = new HashMap();
			props.put("name", UserProfile.defaultName);
			try {
				createUser(props);
			}
			catch (Exception ex) {
				ErrorLog.log(HgException.getStackTraceMsg(ex));
			}
		}
	}

	/**
	 * Needs a non-empty name and no existing file. The profile is saved to disk but not added to
	 * userCache.
	 */
	public static void createUser(HashMap props) throws Exception{
		String name = AttrUtil.getString(props, "name");
		if (name.length() > 0) {
			UserProfile ret = new UserProfile(name);
			if (!ret.configExists()) {
				ret.setNickname(AttrUtil.getString(props, "nickname"));
				ret.setPassword(AttrUtil.getString(props, "password"));
				ret.setMail(AttrUtil.getString(props, "mail"));
				ret.save();
			} else {
				throw new HgException("用户" + name + "已经存在");
			}
		} else {
			throw new HgException("用户名不能为空");
		}
	}

	public void removeFriend(String friend) throws Exception {
		if (friends.contains(friend)) {
			friends.remove(friend);
			save();
		}
	}

	/**
	 * getUser runs before the list changes, so an unknown friend throws and nothing is saved.
	 */
	public void addFriend(String friend) throws Exception{
		if (!friends.contains(friend)) {
			getUser(friend); //不存在会抛出异常
			friends.add(friend);
			save();
		}
	}

	/**
	 * Returns the live list; changes made through it reach the file only on a later save().
	 */
	public ArrayList getFriends() {
		return this.friends;
	}


	public void setFriends(ArrayList friends) {
		this.friends = friends;
	}


	public String getUsername() {
		return username;
	}


	public void setUsername(String username) {
		this.username = username;
	}


	public String getNickname() {
		return nickname;
	}


	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Signs the string's default-charset bytes with MD5withRSA under the embedded PKCS#8 key and
	 * Base64-encodes the signature. RSA PKCS#1 v1.5 signing is deterministic, so equal inputs give
	 * equal strings, which is what authenticate's comparison relies on.
	 */
	private static String encrypt(String msg) {
	    byte[] keyBytes = TextUtils.base64Decode("BASE64_PKCS8_PRIVATE_KEY_PLACEHOLDER");
	    PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
	    KeyFactory fact;
		try {
			fact = KeyFactory.getInstance("RSA");
			PrivateKey priKey = fact.generatePrivate(pkcs8KeySpec);
		    Signature sig = Signature.getInstance("MD5withRSA");
		    sig.initSign(priKey);
		    sig.update(msg.getBytes());
		    return TextUtils.base64Encode(sig.sign());
		} catch (Exception e) {
		}
		return TextUtils.base64Encode(msg.getBytes());
	}

	/**
	 * Stores the encrypted form, which is also what getPassword returns.
	 */
	public void setPassword(String password) {
		this.password = encrypt(password);
	}

	public ArrayList getShares() {
		return this.shares;
	}

	public void setShares(ArrayList arrayList) {
		this.shares = arrayList;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String string) {
		mail = string;
	}

	/**
	 * The password changes only when its key is present; an absent mail or nickname keeps its
	 * current value. The file is rewritten after the update.
	 */
	public void updateFrom(Map props) throws Exception{
		if(props.containsKey("password"))
			setPassword((String)props.get("password"));
		mail = AttrUtil.getString(props, "mail", mail);
		nickname = AttrUtil.getString(props, "nickname", nickname);
		save();
	}

	/**
	 * Leaves out the password and both lists.
	 */
	public Map toMap() {
		HashMap ret = new HashMap();
		ret.put("name", username);
		ret.put("mail", mail);
		ret.put("nickname", nickname);
		return ret;
	}
	/**
	 * Backslashes are normalised so that later isPathShared lookups match, and the file is saved
	 * only when the list actually changes.
	 */
	public void setShare(String shareName, boolean shared) throws Exception{
		shareName = shareName.replace('\\', '/');
		if(shared){
			if(!shares.contains(shareName)){
				shares.add(shareName);
				save();
			}
		} else {
			if(shares.contains(shareName)){
				shares.remove(shareName);
				save();
			}
		}
	}


}
