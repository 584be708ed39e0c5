/*
 * Runs a configured score query by sending each receipt in order through a single RestClient,
 * keeping only the last response, and turning it into the injected QueryResult. processQueryResult
 * first sorts the response by status code, then parses the HTML with Jsoup using the config's
 * selectors or the defaults. Both methods write into and return the same QueryResult instance, so
 * fields set by an earlier call remain unless a later call overwrites them.
 */
package me.lannono.cetscore.query;

import android.util.Log;

import com.google.inject.Inject;

import me.lannono.cetscore.entities.QueryConfig;
import me.lannono.cetscore.entities.QueryResult;
import me.lannono.cetscore.entities.Receipt;
import me.lannono.cetscore.entities.ResultParser;
import me.lannono.cetscore.utils.AppLogger;
import me.lannono.cetscore.utils.RestClient;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ScoreQuery {
    @Inject QueryResult queryResult;
    /**
     * One client per ScoreQuery means all receipts share its cookie context and Referer chain, and
     * both persist across later queries too.
     */
    RestClient restClient = new RestClient();
    final String TAG = "SCOREQUERY";
    
    @Inject public ScoreQuery(){
    }
    
    public QueryResult query(QueryConfig queryConfig) {
        HttpRequestResult result = null;
        if(queryConfig.receipts != null){
            try{
                // Receipts run in order, and earlier ones affect the outcome only through the
                // client's shared cookies and Referer; each response replaces the previous one.
                for (Receipt receipt : queryConfig.receipts) {
                    Log.e("lala", receipt.url);
                    result = restClient.request(receipt);
                }
            }catch (Exception e) {
                e.printStackTrace();
                AppLogger.printStackTrace(e);
                // A failed receipt is a network failure, even after an earlier one succeeded.
                result = null;
            }
            // A null resultParser here is replaced by the default selectors inside
            // processQueryResult.
            return processQueryResult(result, queryConfig.resultParser);
        }else {
            // With no receipts list, no request is made and the failure is reported as UNKNOWN.
            queryResult.failureReason = QueryResult.FailureReason.UNKNOWN;
            return queryResult;
        }
    }

    public QueryResult processQueryResult(HttpRequestResult result, ResultParser resultParser) {
        boolean success = true;
        if(result == null) {
            queryResult.failureReason = QueryResult.FailureReason.Network;
            success = false;
        }else if(result.responseCode >= 400 && result.responseCode < 500) {
            queryResult.failureReason = QueryResult.FailureReason.ServerNotFound;
            success = false;
        }else if(result.responseCode >= 500) {
            queryResult.failureReason = QueryResult.FailureReason.ServerException;
            success = false;
        }else {
            queryResult.requestSuccess = true;
        }
        if(!success)return queryResult;
        try{
            if(resultParser == null){
                resultParser = DefaultResultParser.get();
            }
            Document doc = Jsoup.parse(result.content);
            // When no element matches, element is null and the next line throws, which the catch
            // below reports as a Parse failure.
            Element element = doc.select(resultParser.resultHtml).first();
            queryResult.resultHtml = element.html();
            if(resultParser.score != null){
                // The score text must be a bare integer such as "425"; anything else throws,
                // leaving the fields after it unset and the reason set to Parse.
                queryResult.data.score = Integer.parseInt(element.select(resultParser.score).text());
            }
            if(resultParser.name != null){
                queryResult.name = element.select(resultParser.name).text();
            }
            if(resultParser.school != null){
                queryResult.school = element.select(resultParser.school).text();
            }
            if(resultParser.category != null){
                queryResult.category = element.select(resultParser.category).text();
            }
            if(resultParser.registrationNumber != null){
                queryResult.registrationNumber = element.select(resultParser.registrationNumber).text();
            }
            if(resultParser.cetTime != null){
                queryResult.cetTime = element.select(resultParser.cetTime).text();
            }
            if(resultParser.subScores != null){
            }
            // Success is set only after every configured selector has been read without an
            // exception.
            queryResult.success = true;
        }catch (Exception e) {
            e.printStackTrace();
            queryResult.failureReason = QueryResult.FailureReason.Parse;
        }
        return queryResult;
    }
}
