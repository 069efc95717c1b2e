/*
 * Builds an ESC/POS receipt model from a sale's detail and its completion result, after checking
 * that both describe the same completed sale. Each failed precondition throws
 * IllegalArgumentException with a code as its message, and the checks run in a fixed order. Line
 * items come from the sale detail, with null entries skipped, while the total and payment data
 * come from the completion result. Header texts are trimmed, and null becomes empty.
 */
package mx.com.midabex.posmovil;

import java.util.ArrayList;
import java.util.List;

/**
 * Convierte el detalle de una venta completada en un comprobante ESC/POS.
 */
public final class CompletedSaleReceiptMapper {
    private CompletedSaleReceiptMapper() {
    }

    public static EscPosReceiptBuilder.Receipt map(
            String businessName,
            String cashierName,
            String dateTime,
            SalesApiClient.SaleDetail saleDetail,
            SalesApiClient.CompleteResult completeResult
    ) {
        if (saleDetail == null) {
            throw new IllegalArgumentException("SALE_DETAIL_REQUIRED");
        }
        if (saleDetail.sale == null) {
            throw new IllegalArgumentException("SALE_REQUIRED");
        }

        if (completeResult == null) {
            throw new IllegalArgumentException("COMPLETE_RESULT_REQUIRED");
        }
        // The detail and the completion must refer to the same sale, so a receipt never mixes the
        // lines of one sale with the payment of another.
        if (saleDetail.sale.id != completeResult.saleId) {
            throw new IllegalArgumentException("SALE_ID_MISMATCH");
        }
        // Only the exact, case-sensitive status "COMPLETED" is accepted.
        if (!"COMPLETED".equals(completeResult.status)) {
            throw new IllegalArgumentException("SALE_NOT_COMPLETED");
        }

        String saleNumber = saleDetail.sale.saleNumber;
        if (saleNumber == null || saleNumber.trim().isEmpty()) {
            throw new IllegalArgumentException("SALE_NUMBER_REQUIRED");
        }
        if (saleDetail.items == null || saleDetail.items.isEmpty()) {
            throw new IllegalArgumentException("SALE_ITEMS_REQUIRED");
        }

        List<EscPosReceiptBuilder.Item> receiptItems = new ArrayList<>();
        for (SalesApiClient.Item saleItem : saleDetail.items) {
            if (saleItem == null) continue;
            receiptItems.add(new EscPosReceiptBuilder.Item(
                    saleItem.productName,
                    saleItem.quantity,
                    saleItem.unitPrice,
                    saleItem.lineTotal
            ));
        }
        // Checked again after skipping nulls, because a list holding only nulls passes the earlier
        // check but would leave the receipt with no lines.
        if (receiptItems.isEmpty()) {
            throw new IllegalArgumentException("RECEIPT_ITEMS_REQUIRED");
        }

        String receiptBusinessName = businessName == null ? "" : businessName.trim();
        String receiptCashierName = cashierName == null ? "" : cashierName.trim();
        String receiptDateTime = dateTime == null ? "" : dateTime.trim();

        // The total, payment method, amount received and change are all taken from the completion
        // result, not from the sale detail.
        return new EscPosReceiptBuilder.Receipt(
                receiptBusinessName,
                saleNumber.trim(),
                receiptDateTime,
                receiptCashierName,
                receiptItems,
                completeResult.total,
                completeResult.paymentMethod,
                completeResult.amountReceived,
                completeResult.changeAmount
        );
    }
}
