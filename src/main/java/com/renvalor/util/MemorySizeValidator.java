/*
 * Decides whether a file of a given size fits the JVM heap, and when it does not, throws
 * IllegalStateException with a user message chosen by offering and by whether the size was
 * estimated from a compressed file. A compressed file's size is estimated at six times the
 * payload, and the heap must be at least 1.5 times the resulting size. The heap figure comes from
 * getMemorySize, which a test can override through initMemorySize.
 * HttpUncompressUtilFile.checkSize reaches the same rule while writing.
 */
package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;


public class MemorySizeValidator {
    private static final Logger s_logger = LogManager.getLogger(MemorySizeValidator.class);

    public static final String INSUFFICIENT_MEMORY = "Insufficient Memory_@_";

    public static final String EE_FIX = ", whereas this tool's allocated memory is only @xmx_size@. "
            + "Increase this tool's memory size (i.e., -Xmx) to be 2x the size of your file. "
            + "You can increase the memory size (i.e., -Xmx) by specifying it in launch-yc-server.sh (in Linux) or launch-yc-server.bat (in Windows).";
    public static final String CONTACT = "reach out to support@vendor.example if you need further help!";

    public static final String PE_FIX = ". Tool doesn't have sufficient capacity to analyze this big file. Please " +  CONTACT;

    public static final String COMPRESSED_MSG = "Your file's size, is @size@ (when uncompressed)";
    public static final String COMPRESSED_MSG2 = "Your file size is @size@";
    public static final String UNCOMPRESSED_MSG = "Your file size is @size@";

    public static final String EE_MAX_LIMIT_COMPRESSED_MSG = INSUFFICIENT_MEMORY + COMPRESSED_MSG + EE_FIX;
    public static final String EE_MAX_LIMIT_COMPRESSED_MSG2 = INSUFFICIENT_MEMORY + COMPRESSED_MSG2 + EE_FIX;
    public static final String EE_MAX_LIMIT_UNCOMPRESSED_MSG = INSUFFICIENT_MEMORY + UNCOMPRESSED_MSG + EE_FIX;

    public static final String PE_MAX_LIMIT_COMPRESSED_MSG = INSUFFICIENT_MEMORY + COMPRESSED_MSG + PE_FIX;
    public static final String PE_MAX_LIMIT_COMPRESSED_MSG2 = INSUFFICIENT_MEMORY + COMPRESSED_MSG2 + PE_FIX;
    public static final String PE_MAX_LIMIT_UNCOMPRESSED_MSG = INSUFFICIENT_MEMORY + UNCOMPRESSED_MSG + PE_FIX;

    public static final String PE_MAX_FILE_LIMIT_COMPRESSED_MSG = "Your file size (@size@ when uncompressed) is too large. "
            + "The tool doesn't have sufficient capacity to analyze this sizable file. We recommend considering the purchase of "
            + "the <a href='https://vendor.example/pricing.jsp' target='_blank'><u>Enterprise</u></a> version.";
    public static final String PE_MAX_FILE_LIMIT_UNCOMPRESSED_MSG = "Your file size (@size@) is too large. "
            + "The tool doesn't have sufficient capacity to analyze this sizable file. We recommend considering the purchase of "
            + "the <a href='https://vendor.example/pricing.jsp' target='_blank'><u>Enterprise</u></a> version.";
    public static final String EE_RUNTIME_LIMIT_MSG = "Tool is busy processing other requests. It doesn't have sufficient capacity to take new requests. "
            + "Please try after some time. ";
    public static final String PE_RUNTIME_LIMIT_MSG = "Tool is busy processing other requests. It doesn't have sufficient capacity to take new requests. " +
            "Please try after some time. If problem persist please "+CONTACT;

    // estimated ratio of uncompressed to compressed file size
    public static final int COMPRESSED_FILE_SIZE_MULTIPLE = 6;

    private static final String ERROR_INEFFICIENT_MEMORY = "Error inefficient memory";

    /**
     * Example: a 200 MB TAR payload is treated as 1200 MB uncompressed, so the heap must exceed
     * 1800 MB. A name recognised as neither TAR nor a supported compressed format is checked at
     * its own size.
     */
    public static long validate(long payloadSize, String filePath) {
        String fileName = FileUtil.getFileName(filePath);
        long uncompressedFileSize = payloadSize;
        boolean isCompressedFile = Boolean.FALSE;
        if(FileUtil.isTarFile(filePath) || UnCompressUtil.isSupportedCompressedFormat(fileName)){
            // estimate the uncompressed size from the compressed payload
            uncompressedFileSize = payloadSize*COMPRESSED_FILE_SIZE_MULTIPLE;
            isCompressedFile = Boolean.TRUE;
        }
        return validate(uncompressedFileSize, isCompressedFile);
    }

    /**
     * Returns the size unchanged when it fits. Example: 3 GB against a 4 GB heap gives 4.5 GB > 4
     * GB and throws, while 2 GB gives 3 GB and only logs. The product is computed in float, so
     * very large sizes are compared approximately.
     */
    public static long validate(long unCompressedFileSize, boolean isCompressedFile){
        //this returns max memory specified by -Xmx
        long maxMemory = getMemorySize();
        String fileSizeGB = BytesFormatterHack.toStringInputInBytes(unCompressedFileSize);
        String maxMemoryGB = BytesFormatterHack.toStringInputInBytes(maxMemory);
        // the heap must be at least 1.5 times the (uncompressed) file size
        if(unCompressedFileSize*1.5f > maxMemory) {

            throwMaxLimitError(unCompressedFileSize, isCompressedFile, fileSizeGB, maxMemoryGB);
        } else {
            s_logger.info("File size: " + fileSizeGB + " is with in -Xmx " + maxMemoryGB + " limit");
        }

        return unCompressedFileSize;
    }

    /**
     * Checks an upload before it is analysed: it must fit the heap limit at all (validate), and
     * the heap left now, or the tool is busy with other requests.
     */
    public static long validateUploadLimits(HttpServletRequest request, long payloadSize, String fileType, Boolean isCompressedFile) {
        s_logger.info("Upload of " + fileType + " to " + request.getRequestURI() + ": " + BytesFormatterHack.toStringInputInBytes(payloadSize));
        // The static limit is checked first, through getMemorySize; the headroom check below reads
        // Runtime directly, so initMemorySize does not affect it.
        validate(payloadSize, isCompressedFile);
        Runtime runtime = Runtime.getRuntime();
        // Headroom is the heap not yet reserved (max minus total) plus the free space in the
        // reserved part. Example: max 4096 MB, total 1024 MB and free 512 MB give 3584 MB, so a
        // 2500 MB payload needs 3750 MB and is rejected as busy.
        if (payloadSize * 1.5f > runtime.maxMemory() - runtime.totalMemory() + getCurrentAvailableMemorySize()) {
            throwRuntimeLimitError();
        }
        return payloadSize;
    }

    public static String throwMaxLimitError(long unCompressedFileSize, boolean isCompressedFile, String fileSizeGB,
                                            String maxMemoryGB) {
        String errMsg =null;
        if (AppOfferingEnum.isFree()) {
            errMsg = (isCompressedFile ? PE_MAX_FILE_LIMIT_COMPRESSED_MSG : PE_MAX_FILE_LIMIT_UNCOMPRESSED_MSG).replace("@size@", fileSizeGB);
        } else {
            errMsg = (isCompressedFile ? EE_MAX_LIMIT_COMPRESSED_MSG : EE_MAX_LIMIT_UNCOMPRESSED_MSG).replace("@size@", fileSizeGB)
                    .replace("@xmx_size@", maxMemoryGB);
        }

        s_logger.error(errMsg);
        throw new IllegalStateException(errMsg, new IllegalStateException(ERROR_INEFFICIENT_MEMORY));
    }

    /**
     * Always throws; the wording depends only on the offering, and the free one adds the contact
     * line.
     */
    public static String throwRuntimeLimitError() {
        String errMsg = AppOfferingEnum.isFree() ? PE_RUNTIME_LIMIT_MSG :EE_RUNTIME_LIMIT_MSG;
        s_logger.error(errMsg);
        throw new IllegalStateException(errMsg);
    }

    /**
     * -1 means no override. Any other value replaces the real heap size for every caller in the
     * JVM until resetMemorySize, and initMemorySize(-1) has the same effect as a reset.
     */
    private static long s_uniTestMaxMemory = -1;
    public static void initMemorySize(long memorySize) {
        s_uniTestMaxMemory = memorySize;
    }

    public static void resetMemorySize() {
        s_uniTestMaxMemory = -1;
    }

    public static long getMemorySize() {
        if (s_uniTestMaxMemory != -1) {
            return s_uniTestMaxMemory;
        }
        return Runtime.getRuntime().maxMemory();
    }

    /**
     * Returns free space within the heap currently reserved, not the full -Xmx; only the headroom
     * check uses it.
     */
    protected static long getCurrentAvailableMemorySize() {
        return Runtime.getRuntime().freeMemory();
    }
}
