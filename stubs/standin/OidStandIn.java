/*
 * Stand-in for the Oracle Internet Directory, for the tests and the example only: UnboundID's
 * in-memory LDAP server on a loopback port, holding the subscriber's base entry with cn=Users and
 * cn=Groups under it and an admin bind. Schema checking is off, so the directory's own attributes
 * (obpasswordchangeflag) are taken. Its names match the glb:Oid rows of test-data.sql.
 */
package standin;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldif.LDIFException;

public class OidStandIn {

	public static final String SUBSCRIBER = "dc=ellavel,dc=com";
	public static final String ADMIN = "cn=orcladmin";
	public static final String ADMIN_PASSWORD = "welcome1";

	/**
	 * Starts the directory on the given port of the loopback address; 0 takes a free one.
	 */
	public static InMemoryDirectoryServer start(int port) throws LDAPException, LDIFException {
		final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(SUBSCRIBER);
		config.addAdditionalBindCredentials(ADMIN, ADMIN_PASSWORD);
		config.setSchema(null);
		config.setListenerConfigs(
				InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getLoopbackAddress(), port, null));
		final InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.add("dn: " + SUBSCRIBER, "objectClass: domain", "dc: ellavel");
		server.add("dn: cn=Users," + SUBSCRIBER, "objectClass: top", "cn: Users");
		server.add("dn: cn=Groups," + SUBSCRIBER, "objectClass: top", "cn: Groups");
		server.startListening();
		return server;
	}
}
