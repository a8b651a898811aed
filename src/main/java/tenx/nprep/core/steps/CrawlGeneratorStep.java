/*
 * Turns a saved HTML page into crawl entries for an audit. Execute first has the inner parser copy
 * the audit id, audit type, crawl id and base URL from the step's connection info into fields.
 * Those fields must be set by initialize before anything reads them. It then reads a JSON file
 * named after the crawl id from the audit working folder, extracts anchor links through HtmlParser
 * and registers each link with AuditUtils.addCrawl. Whether the step succeeds or fails, the
 * finally block decrements the audit's pending HTML-parse job count.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.text.ParseException;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;

import tenx.common.utils.Snippets;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.file.FileUtilities;
import tenx.common.utils.html.HtmlParser;
import tenx.common.utils.logs.Tracer;
import tenx.fnseek.audit.AuditUtils;
import tenx.fnseek.audit.BasicAudit;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class CrawlGeneratorStep extends BaseStep {

    private static final String CLASS_NAME = "CrawlGeneratorStep";
    private String _auditId ;
    private String _auditType ;
    private String _crawlId ;
    private String _baseUrl ;
    private String _htmlFilePath ;
    /**
     * Incremented once per registered link and reported only in the trace output; it is not part
     * of the step output.
     */
    private int _foundLinksCount = 0 ;

    public CrawlGeneratorStep(StepJson stepJson, BasicQueueState qState, String appName) {
        super(stepJson, qState, appName);
        _t=new Tracer(_appName, CLASS_NAME, _taskId) ;
    }

    @Override
    protected void setTransaction() {

    }

    /**
     * The step opens nothing that lives past Execute, so commit and abort have no work to do.
     */
    @Override
    public void commit() throws Exception {
        ;
    }

    @Override
    public void abort() throws Exception {
        ;
    }

    /**
     * Always throws NotImplementedException, unlike commit and abort, which are no-ops.
     */
    @Override
    public void rollback() {
        throw new NotImplementedException() ;
    }

    @Override
    public boolean isTransactional() {
        return false;
    }

    @Override
    protected void initialize() throws Exception {
        ConnectionInfoJsonParser cijp = new ConnectionInfoJsonParser() ;
        cijp.ParseJson();
    }

    @Override
    public void Execute() throws Exception {

        final String my_name = "Execute" ;
        Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName) ;

        try {
            // Parsing happens inside the try, so a missing or malformed connection field is logged
            // and turned into an error exit, and the finally still decrements the pending count.
            initialize();
            bc.stepEnter(_instanceId, _stepJson) ;

            String filePath = AppConfig.getString("common.audit.working.folder") ;
            // For example, a working folder of /work and crawl-id c1 gives /work/html-c1.json. The
            // file must hold a JSON object whose html member is a non-empty string.
            filePath+="/html-"+_crawlId + ".json" ;
            File f = new File(filePath) ;
            _htmlFilePath = f.getAbsolutePath() ;
            String data = FileUtilities.readFileAsString(_htmlFilePath);

            ObjectMapper map = new ObjectMapper();
            JsonNode node = map.readTree(data) ;

            JsonNode htmlNode = node.path("html") ;
            Snippets.ThrowIfNotTextualValueNode(htmlNode, "htmlis missing or not textual !");
            String htmlContents = htmlNode.asText() ;
            Snippets.ThrowIfNullOrEmptyString(htmlContents, "html cannot be null or empty!") ;
            // Parser options are set before the links are extracted so that they apply to the
            // returned set.
            HtmlParser htmlParser = new HtmlParser(htmlContents, _baseUrl) ;
            htmlParser.skipExternalDomains(true) ;
            htmlParser.useAbsoluteUrls(true) ;
            htmlParser.includeOnlyWebDocuments(true) ;

            // Because this is a Set, each distinct href appears once, so a link repeated in the
            // page is registered only once.
            Set<String> foundLinks = htmlParser.getUniqueAnchorLinkHrefsAsText() ;

            for(String link : foundLinks) {
                _foundLinksCount++ ;
                AuditUtils.addCrawl(_auditId, link, _appName) ;
            }

            // The HTML file is deleted only after every link was registered. If anything above
            // throws, the catch skips this line and the file stays on disk.
            FileUtilities.deletePath(_htmlFilePath);
            TraceParameters(my_name);
            // This override sets the proceed flags before delegating, which the premature-exit
            // paths do not do.
            SetOutput();
            bc.stepExit(_instanceId, _stepJson) ;
        } catch(Exception e ) {
            // Errors are not rethrown: the step records an error output and returns normally.
            _t.error(my_name, e, _instanceId) ;
            PrematureExitWithErrors() ;
            bc.stepPrematureExitWithError(_instanceId, _stepJson) ;
            return  ;
        } finally {
             // This runs on success and after every caught failure, so each Execute call
             // decrements the audit's pending HTML-parse job count once.
             BasicAudit.decrementAndGetHtmlParsePendingJob(_auditId, _appName);
        }
    }

    @Override
    protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException {
        final String my_name = "PrematureExitWithErrors" ;
        super.PrematureExitWithErrors();
        // Calls the base SetOutput directly and skips this class's override, so the output is not
        // marked error-free or allowed to proceed.
        super.SetOutput();
        setTransaction();
        _t.error(my_name, "Exiting prematurely with errors...", _instanceId) ;
    }

    @Override
    protected void PrematureExitWithoutErrors() throws IllegalArgumentException, ParseException {
        final String my_name = "PrematureExitWithoutErrors" ;
        super.PrematureExitWithoutErrors();
        super.SetOutput();
        setTransaction();
        _t.error(my_name, "Exiting prematurely without errors...", _instanceId) ;
    }

    @Override
    protected void SetOutput() throws IllegalArgumentException, ParseException {
        _output.setIHadNoErrors().setNextStepCanProceed().setWriteMyLksBeforeExit().lock() ;
        super.SetOutput();
    }

    private void TraceParameters(String methodName) {
        _t.debug(methodName, ".....................................................................", _instanceId) ;
        _t.debug(methodName, "audit-id=" + _auditId, _instanceId) ;
        _t.debug(methodName, "crawl-id=" + _crawlId, _instanceId) ;
        _t.debug(methodName, "Found Links Total =" + _foundLinksCount, _instanceId) ;

        _t.debug(methodName, "appName=" + _appName, _instanceId) ;
        _t.debug(methodName, ".....................................................................") ;
    }

    /**
     * Copies the required connection-info fields into the outer step's fields. Each must be a
     * textual node, and audit-id, audit-type and base-url must also be non-empty. crawl-id is
     * checked only for being textual.
     */
    private class ConnectionInfoJsonParser implements IConnectionInfoJson {
        @Override
        public void ParseJson() throws Exception {
            JsonNode ci = _stepJson.GetConnectionInfoAsObject();
            Snippets.ThrowIfNotObject(ci, "Connection info json object not found!");

            JsonNode aId = ci.path("audit-id");
            Snippets.ThrowIfNotTextualValueNode(aId, "audit-id was not found or it did not contain a textual value!");
            _auditId = aId.asText() ;
            Snippets.ThrowIfNullOrEmptyString(_auditId, "audit-id cannot be null or empty!") ;

            JsonNode aType = ci.path("audit-type");
            Snippets.ThrowIfNotTextualValueNode(aType, "audit-type is a REQUIRED field!");
            _auditType = aType.asText() ;
            Snippets.ThrowIfNullOrEmptyString(_auditType, "audit-type cannot be null or empty!") ;

            JsonNode cid = ci.path("crawl-id");
            Snippets.ThrowIfNotTextualValueNode(cid, "crawl-id is a REQUIRED field!");
            _crawlId = cid.asText() ;

            JsonNode b = ci.path("base-url");
            Snippets.ThrowIfNotTextualValueNode(b, "base-url is a REQUIRED field!");
            _baseUrl = b.asText() ;
            Snippets.ThrowIfNullOrEmptyString(_baseUrl, "base-url cannot be null or empty!") ;
        }
    }
}
