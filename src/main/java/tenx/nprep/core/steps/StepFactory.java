/*
 * Chooses and constructs the concrete pipeline step for a step definition. GetStep reads the
 * step's name and version from the StepJson, trims both and matches the name against fixed string
 * keys; a few fetch steps also check the version, while the rest ignore it. Every step is built
 * with the same StepJson, queue state and application name. An unknown name or unsupported version
 * ends in IllegalArgumentException rather than a null result.
 */
package tenx.nprep.core.steps;

import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class StepFactory {
    /**
     * Private so the class is used only through its static GetStep.
     */
    private StepFactory() {

    }

    /**
     * Returns a new step instance on each call; nothing is cached or shared between the steps
     * built here.
     */
    public static BaseStep GetStep(StepJson stepJson, BasicQueueState qState, String appName) throws Exception{
        String stepName = stepJson.getStepName();
        // Trimming lets " IfStep " match "IfStep"; matching is otherwise exact and case-sensitive,
        // so "ifstep" is rejected. Because trim is called directly, a null name throws
        // NullPointerException.
        stepName = stepName.trim();

        String stepVersion = stepJson.getStepVersion();
        // The version is trimmed here as well, so it must be non-null even for steps whose case
        // never reads it.
        stepVersion = stepVersion.trim();

        switch (stepName) {
            case "FetchFromAdsense":
                // Versioned cases accept only the listed strings: "1.4" builds the Adsense step,
                // while "1.40" or "v1.4" fall to the default and throw.
                switch (stepVersion) {
                    case "1.4":
                        return new AdsenseFetchStep(stepJson, qState, appName);
                    default:
                        throw new IllegalArgumentException(stepVersion + " is an unrecongnized Adsense version!");
                }

            case "FetchFromGA":
                switch (stepVersion) {
                    // Both GA version strings map to the same step class.
                    case "2.3":
                    case "3.0":
                        return new GAFetchStep(stepJson, qState, appName);
                    default:
                        throw new IllegalArgumentException(stepVersion + " is an unrecongnized GA version!");
                }

            case "FetchFromAdExchangeSeller":
                switch (stepVersion) {
                    case "2.0":
                        return new AdExchangeSellerFetchStep(stepJson, qState, appName);
                    default:
                        throw new IllegalArgumentException(stepVersion + " is an unrecongnized AdExchangeSeller version!");
                }

            case "FetchFromAdwords":
                switch (stepVersion) {
                    // Retired AdWords versions get their own message pointing to a newer version,
                    // separate from the unrecognized-version error; only "v201802" builds a step.
                    case "v201609":
                        throw new IllegalArgumentException(
                                stepVersion + " is DISCONTINUED AdWords version! Try with latest version.");

                    case "v201708":
                        throw new IllegalArgumentException(
                                stepVersion + " is DISCONTINUED AdWords version! Try with latest version.");

                    case "v201802":
                        return new AdWordsFetchStep(stepJson, qState, appName);
                    default:
                       throw new IllegalArgumentException(stepVersion + " is an unrecognized AdWords version!");
                }

            // RunTest and the cases after it ignore the version, except FetchFromOmniture below.
            case "RunTest":
                return new TestStep(stepJson, qState, appName);

            case "WaitForDependencies":
                return new WaitForDependenciesStep(stepJson, qState, appName);

            case "LoadInMemTablesToMySql":
                return new LoadInMemTablesToMySqlStep(stepJson, qState, appName);

            case "ExecuteQueriesOnMySql":
                return new ExecuteQueriesOnMySqlStep(stepJson, qState, appName);

            case "MySqlQueryToExcelSheet":
                return new MySqlQueryToExcelSheetStep(stepJson, qState, appName);

            case "MySqlQueryToCSVFile":
                return new MySqlQueryToCSVFileStep(stepJson, qState, appName);

            case "QueuesStatusAsCSV":
                return new QueuesStatusAsCSVStep(stepJson, qState, appName);

            // This key selects SendMailWithAttachmentStep, whose tracer is tagged with the same
            // name.
            case "SendAnEmailWithAttachment":
                return new SendMailWithAttachmentStep(stepJson, qState, appName);

            case "VBScriptLoadCsvToExcelStep":
                return new VBScriptLoadCsvToExcelStep(stepJson, qState, appName);

            case "ScriptLaunchStep":
                return new ScriptLaunchStep(stepJson, qState, appName);

            case "GAAnomalyDetectionStep":
                return new GAAnomalyDetectionStep(stepJson, qState, appName);

            case "FTPStep":
                return new FTPStep(stepJson, qState, appName);
            

            case "PyScriptLoadExcelToMySql":
                return new PyScriptLoadExcelToMySqlStep(stepJson, qState, appName);

            case "FetchFromCSV":
                return new CSVFetchStep(stepJson, qState, appName);

            case "LoadInMemTablesToCSV":
                return new LoadInMemTablesToCSVStep(stepJson, qState, appName);

            case "InMemTransformationsStep":
                return new InMemTransformationsStep(stepJson, qState, appName);

            case "FillHtmlTemplateFromMySqlStep":
                return new FillHtmlTemplateFromMysqlStep(stepJson, qState, appName);
                

            case "MySqlQueryToInMemTable":
                return new MySqlQueryToInMemTable(stepJson, qState, appName);

            case "IfStep":
                return new IfStep(stepJson, qState, appName);

            // The key and class name differ here: "LoadJSONToInMemStep" builds JsonToInMemStep, so
            // renaming a class does not change the key a definition must use.
            case "LoadJSONToInMemStep":
                return new JsonToInMemStep(stepJson, qState, appName);

            case "DBToCSVFile":
                return new DBToCSVFileStep(stepJson, qState, appName);

            case "ExecuteDBQueries":
                return new ExecuteDBQueriesStep(stepJson, qState, appName);

            case "InMemTablesToDB":
                return new LoadInMemTablesToDBStep(stepJson, qState, appName);

            case "DBToExcelSheet":
                return new DBToExcelSheetStep(stepJson, qState, appName);

            case "DBToInMemTables":
                return new DBToInMemTables(stepJson,qState,appName);
                
            // Like the other versioned fetch steps, Omniture accepts a single version string,
            // "1.4".
            case "FetchFromOmniture":
                switch (stepVersion) {
                    case "1.4":
                        return new OmnitureStandardFetchStep(stepJson, qState, appName);
                    default:
                        throw new IllegalArgumentException(stepVersion + " is an unrecongnized Omniture version!");
                }
                
            // Unversioned again: these API fetch steps are built whatever version is given.
            case "FetchFromBrandWatchAnalyticsAPI":
            	return new BrandWatchAnalyticsFetchStep(stepJson, qState, appName);
            case "FetchFromEloquaBulkAPI":
            	return new EloquaBulkExportStep (stepJson , qState , appName);
            
            case "FetchFromOpenExchangeRatesAPI":
            	return new OpenExchangeRatesFetchStep(stepJson, qState, appName);

            case "CrawlGeneratorStep":
            	return new CrawlGeneratorStep(stepJson, qState, appName);

            case "ChangeAuditStatusStep":
            	return new ChangeAuditStatusStep(stepJson, qState, appName);

            case "EmrServiceStep":
            	return new EmrServiceStep(stepJson, qState, appName);
                
            case "PigScriptLauncher":
                return new PigScriptLauncherStep(stepJson, qState, appName);

            case "AuditDataAggregator":
                return new AuditDataAggregatorStep(stepJson, qState, appName);
                
            case "FetchFromGoogleSheets":
            	return new GoogleSheetFetchStep(stepJson, qState, appName);
            	
            case "AuditFinalRerpotGenerationStep":
               return new AuditFinalRerpotGenerationStep(stepJson, qState, appName);

            case "AuditReportGenerationStep":
               return new AuditReportGenerationStep(stepJson, qState, appName);
               
            case "FetchFromAdobeTarget":
            	return new AdobeTargetFetchStep(stepJson, qState, appName);

            case "InfyWeblogToDBStep":
                return new InfyWeblogToDBStep(stepJson, qState, appName);

            case "InfyDemandBaseLookupStep":
                return new InfyDemandBaseLookupStep(stepJson, qState, appName);

            case "InfyOmnitureDatasourceUploadStep":
                return new InfyOmnitureDatasourceUploadStep(stepJson, qState, appName);

            case "FetchFromSalesForceRestAPI":
            	return new SalesForceRESTFetchStep(stepJson,qState,appName);           
            	
            // Reached for any name not listed above; the message includes the trimmed name.
            default:
                throw new IllegalArgumentException(stepName + " is an unrecognized step name!");
        }
    }
}
