/*
 * Adds SCRAM-SHA-1 login, a replica-set config and status, and shutdown on top of
 * mongo-java-server's memory backend; other commands go to that backend.
 */
package stubs.mongodb;

import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import io.netty.channel.Channel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for MongoDB's server (see Mongod): mongo-java-server's memory backend with SCRAM-SHA-1
 * login, the replica-set commands and shutdown added.
 */
class Backend extends MemoryBackend {
    private static final int ITERATIONS = 4096;

    private final Map<String, String> users;
    private final Map<Channel, String[]> conversations = new ConcurrentHashMap<>();
    private final String replSet;
    private Document replConfig;

    Backend(int port, String replSet, Map<String, String> users) {
        this.users = users;
        this.replSet = replSet;
        Document member = new Document("_id", 0).append("host", "127.0.0.1:" + port)
            .append("arbiterOnly", false).append("priority", 1.0).append("votes", 1);
        replConfig = new Document("_id", replSet).append("version", 1)
            .append("members", new ArrayList<>(List.of(member)));
    }

    @Override
    public Document handleCommand(Channel channel, String database, String command, Document query) {
        switch (command.toLowerCase()) {
            case "saslstart": return saslStart(channel, query);
            case "saslcontinue": return saslContinue(channel, query);
            case "replsetgetconfig": return ok(new Document("config", replicaSet().cloneDeeply()));
            case "replsetreconfig": return reconfigure((Document) query.get(command));
            case "replsetgetstatus": return status();
            // Options such as force are ignored: every shutdown replies ok and ends the whole JVM
            // with code 0.
            case "shutdown":
                new Thread(() -> {
                    sleep(100);
                    System.exit(0);
                }).start();
                return ok(new Document());
            default: return super.handleCommand(channel, database, command, query);
        }
    }

    private synchronized Document replicaSet() {
        if (replSet == null) {
            throw new MongoServerError(76, "NoReplicationEnabled", "not running with --replSet");
        }
        return replConfig;
    }

    private synchronized Document reconfigure(Document config) {
        int current = ((Number) replicaSet().get("version")).intValue();
        int version = ((Number) config.get("version")).intValue();
        // Only the version is checked; unlike real mongod, any config with a higher version is
        // stored without checking its members.
        if (version <= current) {
            throw new MongoServerError(103, "NewReplicaSetConfigurationIncompatible",
                "version " + version + " is not higher than the current version " + current);
        }
        replConfig = config.cloneDeeply();
        return ok(new Document());
    }

    private synchronized Document status() {
        List<Document> members = new ArrayList<>();
        for (Object o : (List<?>) replicaSet().get("members")) {
            Document member = (Document) o;
            boolean arbiter = Boolean.TRUE.equals(member.get("arbiterOnly"));
            // States come from position alone: the first member is PRIMARY, arbiters are ARBITER
            // and the rest SECONDARY, unlike real mongod, which reports each member's actual
            // state.
            int state = members.isEmpty() ? 1 : arbiter ? 7 : 2;
            members.add(new Document("_id", member.get("_id")).append("name", member.get("host"))
                .append("state", state).append("stateStr", state == 1 ? "PRIMARY" : arbiter ? "ARBITER" : "SECONDARY"));
        }
        return ok(new Document("set", replSet).append("members", members));
    }

    /** SCRAM-SHA-1 first step: client-first "n,,n=USER,r=NONCE" answered with nonce, salt and count. */
    private Document saslStart(Channel channel, Document query) {
        if (!"SCRAM-SHA-1".equals(query.get("mechanism"))) {
            throw authFailed();
        }
        String clientFirst = new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
        String clientFirstBare = clientFirst.substring(clientFirst.indexOf(",,") + 2);
        Map<String, String> fields = fields(clientFirstBare);
        String user = fields.get("n");
        // Users are looked up by name only, whatever database the command came in on, unlike
        // MongoDB, where a user belongs to its authentication database.
        if (!users.containsKey(user)) {
            throw authFailed();
        }
        // Each login gets a new salt, unlike real mongod, which keeps one salt with each user's
        // stored credentials.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String serverFirst = "r=" + fields.get("r") + Base64.getEncoder().encodeToString(salt)
            + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
        conversations.put(channel, new String[] {user, clientFirstBare, serverFirst});
        return reply(serverFirst, false);
    }

    /** The client's proof is checked against the stored password; the server signature follows. */
    private Document saslContinue(Channel channel, Document query) {
        String[] conversation = conversations.remove(channel);
        if (conversation == null) {
            throw authFailed();
        } else if (conversation.length == 0) {
            return reply("", true);
        }
        try {
            String clientFinal = new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
            String withoutProof = clientFinal.substring(0, clientFinal.lastIndexOf(",p="));
            Map<String, String> server = fields(conversation[2]);
            if (!server.get("r").equals(fields(clientFinal).get("r"))) {
                throw authFailed();
            }
            String user = conversation[0];
            String password = hex(MessageDigest.getInstance("MD5")
                .digest((user + ":mongo:" + users.get(user)).getBytes(StandardCharsets.UTF_8)));
            SecretKeyFactory pbkdf2 = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] salted = pbkdf2.generateSecret(new PBEKeySpec(password.toCharArray(),
                Base64.getDecoder().decode(server.get("s")), ITERATIONS, 160)).getEncoded();
            byte[] clientKey = hmac(salted, "Client Key");
            byte[] storedKey = MessageDigest.getInstance("SHA-1").digest(clientKey);
            String authMessage = conversation[1] + "," + conversation[2] + "," + withoutProof;
            byte[] signature = hmac(storedKey, authMessage);
            byte[] proof = Base64.getDecoder().decode(fields(clientFinal).get("p"));
            for (int i = 0; i < proof.length; i++) {
                proof[i] ^= signature[i];
            }
            if (!Arrays.equals(storedKey, MessageDigest.getInstance("SHA-1").digest(proof))) {
                throw authFailed();
            }
            conversations.put(channel, new String[0]);
            String serverSignature = Base64.getEncoder().encodeToString(hmac(hmac(salted, "Server Key"), authMessage));
            return reply("v=" + serverSignature, false);
        } catch (MongoServerError e) {
            throw e;
        } catch (Exception e) {
            throw authFailed();
        }
    }

    private static Map<String, String> fields(String message) {
        Map<String, String> fields = new HashMap<>();
        for (String field : message.split(",")) {
            if (field.length() > 1 && field.charAt(1) == '=') {
                fields.put(field.substring(0, 1), field.substring(2));
            }
        }
        return fields;
    }

    private static byte[] hmac(byte[] key, String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Document reply(String payload, boolean done) {
        return ok(new Document("conversationId", 1).append("done", done)
            .append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8))));
    }

    private static MongoServerError authFailed() {
        return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
    }

    private static Document ok(Document response) {
        return response.append("ok", 1.0);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
