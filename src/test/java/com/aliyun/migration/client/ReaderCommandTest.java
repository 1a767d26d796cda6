package com.aliyun.migration.client;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.workflow.migration.common.config.BwmSaasConfiguration;
import com.aliyun.migration.workflow.migration.common.file.BwmPackageFileOperator;
import com.aliyun.migration.workflow.migration.common.utils.ZipFileUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the client as a child process, as a user starts it, in a temporary working directory.
 */
class ReaderCommandTest {

    /**
     * P1 has two workflows with SHELL, SQL and SQL nodes, so its statistic is {SHELL=1, SQL=2}.
     */
    private static final String P1 = "{\"workflowProject\":{\"projectId\":\"p1\",\"name\":\"Sales\"},\"workflows\":["
        + "{\"name\":\"daily\",\"nodes\":[{\"name\":\"load\",\"type\":\"SHELL\"},{\"name\":\"sum\",\"type\":\"SQL\"}]},"
        + "{\"name\":\"weekly\",\"nodes\":[{\"name\":\"agg\",\"type\":\"SQL\"}]}]}";
    /**
     * P2 has one PYTHON node and a workflow b with no nodes, giving {PYTHON=1} and a workflowCount
     * of 2.
     */
    private static final String P2 = "{\"workflowProject\":{\"projectId\":\"p2\",\"name\":\"Finance\"},\"workflows\":["
        + "{\"name\":\"a\",\"nodes\":[{\"name\":\"x\",\"type\":\"PYTHON\"}]},{\"name\":\"b\",\"nodes\":[]}]}";

    @TempDir
    Path dir;

    record Result(int code, String output) {
    }

    /**
     * Client runs in a new JVM with this class path, so System.exit and user.dir, and with it the
     * plugin folder, act as they do for a user.
     */
    private Result run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), Client.class.getName()));
        command.addAll(List.of(args));
        // Error output is merged, so the assertions can find messages from either stream.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a full pipe cannot block the child.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(process.waitFor(), output);
    }

    private String write(String name, String text) throws Exception {
        Path file = dir.resolve(name);
        // Parent folders are created, so names such as in/p1.zip work.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        return file.toString();
    }

    private String pkg(String name, String json) throws Exception {
        File file = dir.resolve(name).toFile();
        // Packages are written with the same writer the client uses, so both sides share one
        // format.
        BwmPackageFileOperator.write(JSONObject.parseObject(json, WorkflowProjectPackage.class), file);
        return file.getPath();
    }

    private Map<?, ?> statistic(String packagePath) throws Exception {
        return BwmPackageFileOperator.read(new File(packagePath)).getStatistic();
    }

    @Test
    void manualModeExportsThePackageWithNodeCounts() throws Exception {
        // The MANUAL operator reads the single file given by -f and writes it to -o.
        String conf = write("manual.json", "{\"schedule_datasource\":{\"properties\":{\"operator\":\"MANUAL\"}}}");
        String in = pkg("one.zip", P1);
        String out = dir.resolve("out/out.zip").toString();

        assertEquals(0, run("read", "-t", "bwm", "-c", conf, "-f", in, "-o", out).code());
        // The export carries P1's node counts.
        assertEquals(Map.of("SHELL", 1, "SQL", 2), statistic(out));

        // A missing input exits with 1 and reports that the input file does not exist.
        Result missing = run("read", "-t", "bwm", "-c", conf, "-f", "none.zip", "-o", out);
        assertEquals(1, missing.code());
        assertTrue(missing.output().contains("输入文件不存在"), missing.output());
    }

    @Test
    void listingModeReadsTheFolderOrTheNamedProjects() throws Exception {
        // Each package lies in in/ under its projectId.
        pkg("in/p1.zip", P1);
        pkg("in/p2.zip", P2);
        String in = dir.resolve("in").toString();
        Files.createDirectories(dir.resolve("all"));
        Files.createDirectories(dir.resolve("named"));

        // With no configuration, every package in the folder is exported as <projectId>.zip into
        // the -o folder.
        assertEquals(0, run("read", "-t", "bwm", "-f", in, "-o", dir.resolve("all").toString()).code());
        assertEquals(Map.of("PYTHON", 1), statistic(dir.resolve("all/p2.zip").toString()));
        assertTrue(new File(dir.toFile(), "all/p1.zip").isFile());

        // The project filter is comma-separated and matches by id (p1) or by name (Finance), so
        // both packages are chosen.
        String byIdAndName = write("named.json", "{\"schedule_datasource\":{\"properties\":{\"project\":\"p1,Finance\"}}}");
        assertEquals(0, run("read", "-t", "bwm", "-c", byIdAndName, "-f", in, "-o", dir.resolve("named").toString()).code());
        assertEquals(List.of("p1.zip", "p2.zip"), List.of(dir.resolve("named").toFile().list()).stream().sorted().toList());

        // A filter that matches no project exits with 1.
        String noMatch = write("nomatch.json", "{\"schedule_datasource\":{\"properties\":{\"project\":\"Nope\"}}}");
        assertEquals(1, run("read", "-t", "bwm", "-c", noMatch, "-f", in, "-o", dir.resolve("named").toString()).code());
    }

    @Test
    void unknownTypeBadConfigurationAndHelp() throws Exception {
        // An unregistered type exits with 1, and the output names the type.
        Result unknown = run("read", "-t", "nosuch", "-f", "x.zip");
        assertEquals(1, unknown.code());
        assertTrue(unknown.output().contains("nosuch"), unknown.output());

        // A truncated JSON configuration exits with 1.
        assertEquals(1, run("read", "-t", "bwm", "-c", write("bad.json", "{\"schedule_datasource\":")).code());

        // -help prints the command's usage and exits with 0.
        Result help = run("read", "-t", "bwm", "-help");
        assertEquals(0, help.code());
        assertTrue(help.output().contains("usage: read"), help.output());
    }

    @Test
    void aJarInThePluginFolderRegistersItsReaderUnderTheJarName() throws Exception {
        // The jar name ext becomes the reader type.
        Path jar = dir.resolve("plugin/ext.jar");
        Files.createDirectories(jar.getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar))) {
            // The service file names the built-in reader, which is found through the parent
            // loader, so the jar needs no classes of its own.
            out.putNextEntry(new ZipEntry("META-INF/services/com.aliyun.migration.api.plugin.Reader"));
            out.write("com.aliyun.migration.workflow.migration.common.reader.BwmReader\n".getBytes(StandardCharsets.UTF_8));
        }
        String conf = write("manual.json", "{\"schedule_datasource\":{\"properties\":{\"operator\":\"MANUAL\"}}}");
        String out = dir.resolve("out.zip").toString();

        assertEquals(0, run("read", "-t", "ext", "-c", conf, "-f", pkg("one.zip", P2), "-o", out).code());
        assertEquals(Map.of("PYTHON", 1), statistic(out));
    }

    /**
     * The oss and mns endpoints are local folders here. Objects appear under oss/<bucket> and
     * messages in mns/<topic>.
     */
    private String saasSection(String local, String downloads) {
        return "{\"stageType\":\"DISCOVERY\","
            + "\"oss\":{\"endpoint\":\"" + dir.resolve("oss") + "\",\"bucket\":\"b1\",\"rootPath\":\"task\",\"downloadPackageToLocal\":" + downloads + "},"
            + "\"mns\":{\"endpoint\":\"" + dir.resolve("mns") + "\",\"topicName\":\"topic\"},"
            + "\"meta\":{\"tenantUuid\":\"t1\",\"taskUuid\":\"k1\",\"instanceUuid\":\"i1\"},\"local\":" + local + "}";
    }

    private String saas(String properties, String local, String downloads) {
        return "{\"schedule_datasource\":{\"properties\":" + properties + "},\"saas\":" + saasSection(local, downloads) + "}";
    }

    @Test
    void saasModeDownloadsReadsUploadsAndSendsTheSuccessMessage() throws Exception {
        // This is object /in/p1.zip in bucket b1, for the download from object storage.
        pkg("oss/b1/in/p1.zip", P1);
        byte[] p2 = Files.readAllBytes(Path.of(pkg("served/p2.zip", P2)));
        // Port 0 picks a free port, which is read back for the url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p2.zip", exchange -> {
            exchange.sendResponseHeaders(200, p2.length);
            exchange.getResponseBody().write(p2);
            exchange.close();
        });
        server.start();
        String root = dir.resolve("work").toString();
        // These map a local path to its source: one object name and one http url.
        String downloads = "{\"" + root + "/discovery/source/p1.zip\":\"/in/p1.zip\",\"" + root + "/discovery/source/p2.zip\":\"http://127.0.0.1:"
            + server.getAddress().getPort() + "/p2.zip\"}";
        Result result;
        try {
            result = run("read", "-t", "bwm", "-c", write("saas.json",
                saas("{\"project\":\"p1,p2\"}", "{\"outputFileSaveRootPath\":\"" + root + "\"}", downloads)));
        } finally {
            // The server stops even if the run throws.
            server.stop(0);
        }

        assertEquals(0, result.code(), result.output());
        // Uploads go under rootPath task, that is, oss/b1/task/discovery.
        Path task = dir.resolve("oss/b1/task/discovery");
        assertEquals(Map.of("SHELL", 1, "SQL", 2), statistic(task.resolve("package/p1.zip").toString()));
        assertEquals(Map.of("PYTHON", 1), statistic(task.resolve("package/p2.zip").toString()));
        try (ZipFile batch = new ZipFile(task.resolve("package.zip").toFile())) {
            // The batch zip holds both per-project packages.
            assertEquals(2, batch.size());
        }
        List<?> overview = JSONObject.parseObject(Files.readString(task.resolve("sr_result_mapping_overview.json")), List.class);
        // Overview entries follow the project order, so p2 comes second with two workflows, one of
        // them empty.
        assertEquals(Map.of("projectId", "p2", "name", "Finance", "workflowCount", 2, "statistic", Map.of("PYTHON", 1)), overview.get(1));
        assertTrue(task.resolve("logs").toFile().list().length > 0);
        // This is the status file written under the discovery folder of the task.
        assertEquals("{\"status\":\"finish\"}", Files.readString(task.resolve("status.json")));
        List<String> messages = Files.readAllLines(dir.resolve("mns/topic"));
        // Exactly one callback message is sent per run.
        assertEquals(1, messages.size());
        Map<?, ?> message = JSONObject.parseObject(messages.get(0), Map.class);
        assertEquals(true, message.get("isSuccess"));
        assertEquals("DISCOVERY", message.get("stageType"));
        assertEquals("i1", message.get("instanceUuid"));
        assertEquals(List.of("p1", "p2"), message.get("projectIds"));
    }

    @Test
    void saasFailureSendsTheFailureMessageAndStillUploadsTheLogs() throws Exception {
        // This is a MANUAL saas run whose main package does not exist.
        String local = "{\"outputFileSaveRootPath\":\"" + dir.resolve("work") + "\",\"inputFileReadPath\":{\"mainPackage\":\"" + dir.resolve("none.zip") + "\"}}";

        assertEquals(1, run("read", "-t", "bwm", "-c", write("saas.json", saas("{\"operator\":\"MANUAL\"}", local, "{}"))).code());

        Map<?, ?> message = JSONObject.parseObject(Files.readAllLines(dir.resolve("mns/topic")).get(0), Map.class);
        assertEquals(false, message.get("isSuccess"));
        assertEquals("离线模式，输入文件不存在：" + dir.resolve("none.zip"), message.get("errorMsg"));
        // The logs are uploaded even though the run failed.
        assertTrue(dir.resolve("oss/b1/task/discovery/logs").toFile().list().length > 0);

        // A package without a project id fails with an exception that has no message.
        String noId = pkg("noid.zip", "{\"workflowProject\":{\"name\":\"Sales\"},\"workflows\":[]}");
        // The same work folder is reused, with a package whose project has no id.
        local = "{\"outputFileSaveRootPath\":\"" + dir.resolve("work") + "\",\"inputFileReadPath\":{\"mainPackage\":\"" + noId + "\"}}";
        assertEquals(1, run("read", "-t", "bwm", "-c", write("saas.json", saas("{\"operator\":\"MANUAL\"}", local, "{}"))).code());
        // The second run adds a second message to the same topic file.
        message = JSONObject.parseObject(Files.readAllLines(dir.resolve("mns/topic")).get(1), Map.class);
        assertEquals(false, message.get("isSuccess"));
    }

    @Test
    void downloadFailsOnAMissingObjectOrAnHttpError() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // -1 means no body, so every path answers 404 with nothing to download.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            // One missing object in the local oss folder, and one http url that answers 404.
            for (String object : List.of("/in/missing.zip", "http://127.0.0.1:" + server.getAddress().getPort() + "/p.zip")) {
                BwmSaasConfiguration configuration = JSONObject.parseObject(
                    saasSection("{}", "{\"" + dir.resolve("local/p.zip") + "\":\"" + object + "\"}"), BwmSaasConfiguration.class);
                // Each download must throw and leave no file at the local path.
                assertThrows(RuntimeException.class, () -> new ReaderCommand().downloadFileFromOss(configuration), object);
                assertFalse(dir.resolve("local/p.zip").toFile().exists());
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    void theBatchZipSkipsAnExportThatIsMissing() throws Exception {
        String zip = dir.resolve("batch/package.zip").toString();
        // The second path is never created, so only p1.zip goes into the zip.
        ZipFileUtil.compressFilesToZip(List.of(pkg("p1.zip", P1), dir.resolve("p2.zip").toString()), zip);

        try (ZipFile batch = new ZipFile(zip)) {
            assertEquals(1, batch.size());
            assertEquals("p1.zip", batch.entries().nextElement().getName());
        }
    }
}
