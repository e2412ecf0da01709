package stubs.mongodb;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.MongoWriteException;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.bson.Document;

/**
 * STAND-IN for MongoDB's command-line tools, which can't be had on this machine: mongoimport
 * (--mode insert|merge, one extended-JSON document a line), mongoexport (one document a line), and
 * the mongo shell's shutdownServer, as the installer library calls them. The first argument names
 * the tool; the scripts in mongodb/bin pass it.
 */
public class Tools {

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        Map<String, String> options = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--legacy")) {
                continue;
            }
            // Every option other than --legacy takes the next argument as its value. A valueless
            // flag that the real tools accept, such as --drop, therefore swallows the argument
            // after it, and the --name=value form is not recognized.
            if (args[i].startsWith("--")) {
                options.put(args[i].substring(2), args[++i]);
            }
        }
        switch (args[0]) {
            case "mongoimport": System.exit(mongoimport(options)); break;
            case "mongoexport": mongoexport(options); break;
            default: System.exit(mongo(options));
        }
    }

    private static MongoClient client(Map<String, String> options) {
        MongoClientOptions settings = MongoClientOptions.builder().serverSelectionTimeout(10000).build();
        ServerAddress address = new ServerAddress(options.getOrDefault("host", "127.0.0.1:" + options.getOrDefault("port", "27017")));
        if (options.containsKey("username")) {
            return new MongoClient(address, MongoCredential.createCredential(options.get("username"),
                options.get("db"), options.get("password").toCharArray()), settings);
        }
        return new MongoClient(address, settings);
    }

    private static MongoCollection<Document> collection(MongoClient client, Map<String, String> options) {
        return client.getDatabase(options.get("db")).getCollection(options.get("collection"));
    }

    private static int mongoimport(Map<String, String> options) throws Exception {
        boolean merge = "merge".equals(options.getOrDefault("mode", "insert"));
        int imported = 0;
        int failed = 0;
        try (MongoClient client = client(options)) {
            MongoCollection<Document> collection = collection(client, options);
            for (String line : Files.readAllLines(Paths.get(options.get("file")), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                Document document = Document.parse(line);
                Document stored = merge && document.containsKey("_id")
                    ? collection.find(Filters.eq("_id", document.get("_id"))).first() : null;
                try {
                    if (stored != null) {
                        stored.putAll(document);
                        collection.replaceOne(Filters.eq("_id", document.get("_id")), stored);
                    } else {
                        collection.insertOne(document);
                    }
                    imported++;
                } catch (MongoWriteException e) {
                    failed++;
                    System.out.println((e.getCode() == 11000 ? "E11000 duplicate key error: " : "error: ") + e.getMessage());
                }
            }
        }
        System.out.println(imported + " document(s) imported successfully. " + failed + " document(s) failed to import.");
        return failed == 0 ? 0 : 1;
    }

    private static void mongoexport(Map<String, String> options) throws Exception {
        int count = 0;
        try (MongoClient client = client(options);
             PrintWriter out = new PrintWriter(Files.newBufferedWriter(Paths.get(options.get("out")), StandardCharsets.UTF_8))) {
            for (Document document : collection(client, options).find()) {
                out.println(document.toJson());
                count++;
            }
        }
        System.out.println("exported " + count + " records");
    }

    private static int mongo(Map<String, String> options) {
        // The real mongo shell evaluates any JavaScript given with --eval. Here the text is only
        // searched for shutdownServer and is never run.
        if (!options.getOrDefault("eval", "").contains("shutdownServer")) {
            System.out.println("the stand-in shell runs only shutdownServer");
            return 1;
        }
        try (MongoClient client = client(options)) {
            // Shutdown is always forced here, whatever options the eval text gives. The shell's
            // shutdownServer forces it only when asked with force: true.
            client.getDatabase("admin").runCommand(new Document("shutdown", 1).append("force", true));
        }
        System.out.println("server should be down...");
        return 0;
    }
}
