/*
 * Turns the lines of an uploaded file into a ThreadDumps collection. Input with no line breaks is
 * accepted only when the JSON, Jolokia or jcmd JSON detector recognizes it; otherwise parse throws
 * before any parsing starts. ParserFactory picks a line parser. If none fits, the lines are tried
 * as top output, and failing that the shared unrecognized-format exception reaches the caller.
 * Each non-blank line is then checked for the start of a new dump, passed to the chosen parser
 * against the current dump, and checked for heap stats and embedded top output. A dump left
 * without content is removed, and the dumps are named after the file.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadDumps;
import com.renvalor.framework.api.NoLineBreaksValidator;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.parser.TopUnixParser;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadDumpParserOrchestrator
{
    private static final Logger s_logger = LogManager.getLogger(ThreadDumpParserOrchestrator.class);
    

    public ThreadDumpParserOrchestrator() {
    }

    public ThreadDumps parse(List<String> lines, String fileName)
    {
        ThreadDumps threadDumps = new ThreadDumps();
        // The current dump that lines are parsed into. It starts as an empty placeholder so lines
        // before any dump header still have a target.
        ThreadDump threadDump = new ThreadDump();
        // These flags stay false unless the input has no line breaks. They are passed on so
        // ParserFactory can select a JSON-style parser.
        boolean isParser13JSON = Boolean.FALSE;
        boolean isParser15Jolokia = Boolean.FALSE;
        boolean isParser17JcmdJSON = Boolean.FALSE;
        //If no line breaks are there, lets check if this is JSON file else exit the parsing.
        if(NoLineBreaksValidator.isNoLineBreaks(lines))
        {
               isParser13JSON = ThreadLineParser13JSON.isJsonDump(lines);
               isParser15Jolokia = ThreadLineParser15Jolokia.isJolokiaDump(lines);
               isParser17JcmdJSON = ThreadLineParser17VirtualJCmdJson.isJcmdJsonDump(lines);

              if(!isParser13JSON && !isParser15Jolokia && !isParser17JcmdJSON)
              {
                  s_logger.error("Either log file you are sending is not valid OR no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing");
                  throw new IllegalStateException("Either log file you are sending is not valid OR no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing");
              }
        }

        try
        {
            // The placeholder is added first so it is always the last element. The removals below
            // drop it by index size() - 1 if it never gets content.
            threadDumps.add(threadDump);
            FastThreadParser lineParser = null;
            try
            {
                lineParser = ParserFactory.chooseRightParser(lines, isParser13JSON, isParser15Jolokia, isParser17JcmdJSON);
                s_logger.info(lineParser + " is choosen");
            } catch (IllegalArgumentException e)
            {
                //Now lets check if this data is TOP output.
                if (TopUnixParser.isTopData(lines))
                {
                    List<TopData> topDatas = new TopUnixParser().parse(lines);
                    threadDumps.addTopDatas(topDatas);
                    return threadDumps;
                }
                // TD_NOT_RECOGNIZED is one shared instance. The outer catch compares by identity
                // to rethrow it instead of logging it, and the finally block still runs.
                throw ParserFactory.TD_NOT_RECOGNIZED;
            }

            //Lets process STACK Traces and find any token repeating in more than 90% of the lines.
            String commonPrefix = StackTraceCleaner.findCommonPrefix(lines);
            //We do have commonPrefix available from this point onwards.
            threadDump.setCommonPrefix(commonPrefix);

            // The peeking iterator is shared with the dump and line parsers, which receive it
            // along with the current line. peek lets the top-output check see the next line
            // without consuming it.
            PeekingIterator<String> iterator = Iterators.peekingIterator(lines.iterator());
            String currentLine = null;
            while (iterator.hasNext())
            {
                currentLine = iterator.next();
                if (StringUtil.isValid(currentLine))
                {
                    ThreadDump newThreadDump = new NewThreadDumpParser().parse(currentLine, iterator);
                    if (newThreadDump != null)
                    {
                        // Here threadDump is still the last element, so removing index size() - 1
                        // drops an empty placeholder or empty previous dump before the new one is
                        // appended.
                        if (threadDump == null || !threadDump.hasAnyContent())
                        {
                            threadDumps.remove(threadDumps.size() - 1);
                        }

                        newThreadDump.setCommonPrefix(commonPrefix);
                        threadDumps.add(newThreadDump);
                        threadDump = newThreadDump;
                        // This skips the line after the header. If the header is the final line,
                        // next() throws NoSuchElementException, which ends the loop through the
                        // outer catch.
                        currentLine = iterator.next();//discard the TimeStamp line.
                    }

                    try
                    {

                        // Errors here are logged per line, so one bad line does not stop the loop.
                        // Note that iterator.peek() in the top check also throws when no line is
                        // left.
                        lineParser.parse(currentLine, iterator, threadDump);
                        if (HeapStatsParser.isHeapStatsStart(currentLine))
                        {
                            JVMHeapStats heapStats = HeapStatsParser.parseHeapStats(iterator);
                            threadDump.setHeapStats(heapStats);
                        }

                        //Lets check if TOP data is comming inbetween thread dump, if so parse it.
                        if (TopUnixParser.isTopDataStart(currentLine, iterator.peek()))
                        {
                            List<TopData> topDatas = TopUnixParser.parse(currentLine, iterator);
                            threadDumps.addTopDatas(topDatas);
                        }
                    } catch (Exception e)
                    {
                        s_logger.error("Failed to parse: " + currentLine + ", " + ExceptionUtil.getDetails(e));
                    }
                }
            }

            // Top data collected by the line parser is used only when no embedded top output was
            // stored earlier.
            if (threadDumps.getTopDatas() == null && lineParser.getTopDatas() != null)
            {
                threadDumps.setTopDatas(lineParser.getTopDatas());
            }
        }
        catch (Exception e)
        {
            // An unrecognized format reaches the caller, as single-line input that is no JSON does.
            if (e == ParserFactory.TD_NOT_RECOGNIZED)
            {
                throw ParserFactory.TD_NOT_RECOGNIZED;
            }
            s_logger.error("Failed to handle the error: " +  ExceptionUtil.getDetails(e));
        }
        finally
        {
            // This also runs after the top-output return above. In that case the empty placeholder
            // is removed, leaving a ThreadDumps that holds only top data.
            if (threadDump == null || !threadDump.hasAnyContent())
            {
                threadDumps.remove(threadDumps.size() - 1);
            }
            //ability to set the thread dump file names properly.
            setThreadDumpsName(threadDumps, fileName);
        }
        return threadDumps;
    }

    /**
     * A single dump gets fileName unchanged. With several, each gets a 1-based suffix; for
     * example, "app.txt" with three dumps gives app.txt-1, app.txt-2 and app.txt-3. Failures are
     * logged, not thrown.
     */
    public void setThreadDumpsName(ThreadDumps threadDumps, String fileName)
    {
        try
        {
            if(threadDumps == null || threadDumps.size() == 0 )
            {
                return;
            }

            if(threadDumps.size() == 1 )
            {
                threadDumps.get(0).setFileName(fileName );
                return;
            }
            for(int counter = 0; counter < threadDumps.size() ; counter++ ){
                threadDumps.get(counter).setFileName(fileName + "-" + (counter + 1 )  );
            }
        }
        catch (Exception e)
        {
            s_logger.error("Failed to set thread dump names: " + fileName + " - " +  ExceptionUtil.getDetails(e));
        }
    }
}
