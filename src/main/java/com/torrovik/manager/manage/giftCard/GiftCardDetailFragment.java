/*
 * Shows one gift card, the inherited mItem, in two tabs, Info and Transactions, each a
 * GroupedTableFragment whose rows come from a Builder that reads mItem when build() runs. The Info
 * builder lists number, balance and an optional expiry. Once mItem.saturated is true, it also adds
 * customer, sale and action sections whose rows open other screens, dialogs or a print job.
 * Creating a sale chains a customer picker, an order save and an addGiftCard call, then stores the
 * order on mItem and reloads the tabs. printGiftCard lays out an image from the same card data.
 */
package com.torrovik.manager.manage.giftCard;

import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;

import com.torrovik.manager.BuildableFragment;
import com.torrovik.manager.DateUtils;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.customer.CustomerDetailActivity;
import com.torrovik.manager.customer.CustomerSelectorDialog;
import com.torrovik.manager.manage.SettingItemDetailTabbedGroupTableFragment;
import com.torrovik.manager.printing.DocumentWriter;
import com.torrovik.manager.printing.PrinterManager;
import com.torrovik.manager.sale.SaleEditActivity;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.GiftCard;
import com.torrovik.manager.service.Location;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

public class GiftCardDetailFragment extends SettingItemDetailTabbedGroupTableFragment<GiftCard> {

    private static final String TAG = "Torrovik::" + GiftCardDetailFragment.class.getSimpleName();
    public static final String ARG_GIFT_CARD = "giftCard";

    /**
     * Builders read mItem when build() runs rather than copying values here, so the rows reflect
     * whatever mItem holds at build time, including after the reload that follows a new sale.
     */
    @Override
    public void loadTabs() {
        final GroupedTableFragment infoFrag = new GroupedTableFragment();
        infoFrag.setSeparatorsEnabled(false);
        infoFrag.setBuilder(new BuildableFragment.Builder() {
            @Override
            public void build() {
                infoFrag.addSectionHeaderItem("Info");
                infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1, "Number", mItem.displayNumber()));
                infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1, "Balance", mItem.balanceLabel));
                // The expiry row depends only on the expires flag; when it is false, expiryDate is
                // not shown even if set.
                if (mItem.expires) {
                    infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1, "Expires", DateUtils.formatDate(mItem.expiryDate)));
                }

                Log.d(TAG, "mItem.saturated: " + mItem.saturated);
                // When saturated is false the Info tab stops after number, balance and expiry,
                // with no customer, sale or action sections.
                if (mItem.saturated) {
                    // With no customer, both the Customer header and its row are left out, not
                    // just the row.
                    if (mItem.customer != null) {
                        infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.SectionItem("Customer"));
                        // The customer object travels as the row's userInfo, and the handler casts
                        // it back to Customer to put it in the detail intent.
                        infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1, "Customer", mItem.customer.displayName, mItem.customer, new GroupedTableFragment.GroupedTableAdapter.TableItemHandler() {
                            public void onSelected(GroupedTableFragment.GroupedTableAdapter.TableItem item) {
                                Intent intent = new Intent(getActivity(), CustomerDetailActivity.class);
                                intent.putExtra("customer", (Customer) item.userInfo);
                                startActivity(intent);
                            }
                        }));
                    }
                    infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.SectionItem("Sale"));
                    // A null order gives a Create Sale row; otherwise the existing sale is shown
                    // as a SaleItem row that opens it.
                    if (mItem.order == null) {
                        infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Default, "Create Sale", "", null, new GroupedTableFragment.GroupedTableAdapter.TableItemHandler() {
                            public void onSelected(GroupedTableFragment.GroupedTableAdapter.TableItem item) {
                                final CustomerSelectorDialog customerSelectorDialog = new CustomerSelectorDialog();
                                customerSelectorDialog.show(getChildFragmentManager(), "CustomerSelectorDialog", new CustomerSelectorDialog.Callbacks() {
                                    @Override
                                    public void onSelectedCustomer(Customer customer) {
                                        // The picker closes before any network work starts, so
                                        // only the progress dialog stays on screen during the
                                        // save.
                                        customerSelectorDialog.dismiss();
                                        // The new order carries only the chosen customer's id; the
                                        // gift card is attached in a second request.
                                        final Order order = new Order();
                                        order.idCustomer = customer.idCustomer;

                                        // The progress dialog stays up until one of three
                                        // outcomes: both requests succeed, the save fails, or
                                        // addGiftCard fails.
                                        final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, "Creating sale", true);
                                        // addGiftCard is only called inside save's success
                                        // callback, so a failed save never attaches the card and
                                        // mItem.order stays null.
                                        order.save(new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
                                            @Override
                                            public void onTaskCompleted(ServiceGetResponse<Order> response) {
                                                order.addGiftCard(mItem, new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
                                                    @Override
                                                    public void onTaskCompleted(ServiceGetResponse<Order> response) {
                                                        // mItem.order is set before reloadTabs because the
                                                        // Info builder picks between the Create Sale row and
                                                        // the sale row by whether mItem.order is null.
                                                        mItem.order = order;
                                                        reloadTabs();

                                                        dialog.dismiss();

                                                        Intent intent = new Intent(getActivity(), SaleEditActivity.class);
                                                        intent.putExtra("order", order);
                                                        // editOnOpen is passed only for a sale just created
                                                        // here; the existing-sale row and transaction rows
                                                        // open SaleEditActivity without it.
                                                        intent.putExtra("editOnOpen", true);
                                                        startActivity(intent);
                                                    }

                                                    // A failure here comes after the order was already
                                                    // saved, yet mItem.order is left unset, so the Info
                                                    // tab still offers Create Sale.
                                                    @Override
                                                    public void onError(Exception e) {
                                                        dialog.dismiss();

                                                        ServiceException.handle(TAG, getActivity(), e);
                                                    }
                                                });
                                            }

                                            // A save failure only dismisses the progress dialog
                                            // and reports the error; no later step runs.
                                            @Override
                                            public void onError(Exception e) {
                                                dialog.dismiss();

                                                ServiceException.handle(TAG, getActivity(), e);
                                            }
                                        });
                                    }
                                });


                            }
                        }));
                    } else {
                        infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.SaleItem(mItem.order, new GroupedTableFragment.GroupedTableAdapter.TableItemHandler() {
                            // The handler reads mItem.order when tapped, not the order captured
                            // when the row was built.
                            public void onSelected(GroupedTableFragment.GroupedTableAdapter.TableItem item) {
                                Intent intent = new Intent(getActivity(), SaleEditActivity.class);
                                intent.putExtra("order", mItem.order);
                                startActivity(intent);
                            }
                        }));
                    }
                    infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.SectionItem("Actions"));
                    // Send Email hands the current card to GiftCardEmailDialog, which prefills the
                    // recipient from the card's customer if there is one.
                    infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Default, "Send Email", "", null, new GroupedTableFragment.GroupedTableAdapter.TableItemHandler() {
                        public void onSelected(GroupedTableFragment.GroupedTableAdapter.TableItem item) {
                            final GiftCardEmailDialog emailDialog = new GiftCardEmailDialog();
                            emailDialog.setGiftCard(mItem);
                            emailDialog.show(getChildFragmentManager(), "GiftCardEmailDialog", new GiftCardEmailDialog.Callbacks() {
                                @Override
                                public void onSend() {

                                }
                            });
                        }
                    }));
                    // The Print row depends on printer availability at build time; a printer added
                    // later needs a rebuild before the row appears.
                    if (PrinterManager.hasPrinter()) {
                        infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Default, "Print", "", null, new GroupedTableFragment.GroupedTableAdapter.TableItemHandler() {
                            @Override
                            public void onSelected(GroupedTableFragment.GroupedTableAdapter.TableItem item) {
                                printGiftCard();
                            }
                        }));
                    }
                }
            }
        });

        final GroupedTableFragment transactionsFrag = new GroupedTableFragment();
        transactionsFrag.setSeparatorsEnabled(false);
        transactionsFrag.setBuilder(new BuildableFragment.Builder() {
            @Override
            public void build() {
                transactionsFrag.addSectionHeaderItem("Transactions");
                // A null list and an empty list both give the single No transactions row.
                if (mItem.transactions != null && mItem.transactions.size() > 0) {
                    for (GiftCard.GiftCardTransaction transaction : mItem.transactions) {
                        String subtitle = transaction.typeLabel;
                        // The order number is appended only for transactions tied to an order; for
                        // example, typeLabel "Sale" with order number 17 gives "Sale (17)".
                        if (transaction.order != null) {
                            subtitle = subtitle + " (" + transaction.order.orderNumber + ")";
                        }
                        transactionsFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1, subtitle, transaction.priceLabel, transaction, new GroupedTableFragment.GroupedTableAdapter.TableItemHandler() {
                            public void onSelected(GroupedTableFragment.GroupedTableAdapter.TableItem item) {
                                // The transaction comes from the row's userInfo rather than the
                                // loop variable; rows without an order ignore the tap.
                                GiftCard.GiftCardTransaction transaction = (GiftCard.GiftCardTransaction) item.userInfo;
                                if (transaction.order != null) {
                                    Intent intent = new Intent(getActivity(), SaleEditActivity.class);
                                    intent.putExtra("order", transaction.order);
                                    startActivity(intent);
                                }

                            }
                        }));
                    }
                } else {
                    transactionsFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Default, "No transactions"));
                }

                // The spacer is added in both branches, so it always closes the Transactions list.
                transactionsFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.BottomSpacerItem());
            }
        });


        // Tabs are added in this order, so Info comes before Transactions.
        addTab(new Tab("Info", infoFrag));
        addTab(new Tab("Transactions", transactionsFrag));
    }

    /**
     * Renders the gift card as an image 385 wide and sends it to the selected printer. The
     * location comes from the current auth info; without it there is no header or footer.
     */
    public void printGiftCard() {
        DocumentWriter.ImageWriter writer = new DocumentWriter.ImageWriter(385);

        // Auth info or its location may be missing; location then stays null, and the header and
        // footer checks below skip their blocks.
        Auth.Info authInfo = DataManager.getInstance().getAuthInfo();
        Location location = (authInfo != null) ? authInfo.location : null;
        // An empty header string counts as absent, so no blank header line or extra space is
        // printed.
        if (location != null && location.receiptHeader != null && location.receiptHeader.length() > 0) {
            writer.addCenteredText(location.receiptHeader, DocumentWriter.Font.Large);
            writer.addLargeSpace();
        }

        // The customer name line is printed only when the card has a customer; the number block
        // follows either way.
        if (mItem.customer != null) {
            writer.addLeftText(mItem.customer.displayName, DocumentWriter.Font.BoldLarge);
        }

        writer.addLeftText("Gift Card Number", DocumentWriter.Font.BoldMedium);
        writer.addLeftText(mItem.displayNumber(), DocumentWriter.Font.Super);
        writer.addLargeSpace();

        // Each transaction becomes one row: "typeLabel on formatted date" on the left and
        // priceLabel on the right. The whole block, title included, is skipped when there are
        // none.
        if (mItem.transactions != null && mItem.transactions.size() > 0) {
            writer.addLeftText("Transactions", DocumentWriter.Font.BoldMedium);
            for (GiftCard.GiftCardTransaction transaction : mItem.transactions) {
                String transTitle = transaction.typeLabel + " on " + DateUtils.formatDate(transaction.date);
                writer.addLeftRightText(transTitle, DocumentWriter.Font.Medium, transaction.priceLabel, DocumentWriter.Font.BoldMedium, DocumentWriter.Alignment.LeaningRight);
            }
        }

        // The rule and balance line are always printed, even for a card with no transactions.
        writer.addSmallSpace();
        writer.addThickLine();
        writer.addLeftRightText("Balance", DocumentWriter.Font.Medium, mItem.balanceLabel, DocumentWriter.Font.BoldMedium, DocumentWriter.Alignment.LeaningRight);
        writer.addLargeSpace();
        // The QR code encodes mItem.QRCodeURL and always sits between the balance and the optional
        // footer.
        writer.addQRCodeWithString(mItem.QRCodeURL);

        if (location != null && location.receiptFooter != null && location.receiptFooter.length() > 0) {
            writer.addCenteredText(location.receiptFooter, DocumentWriter.Font.Large);
            writer.addLargeSpace();
        }

        // A final large space is added after the footer, or after the QR code when there is no
        // footer, before the image is rendered and sent.
        writer.addLargeSpace();
        PrinterManager.getSharedManager().sendImageToSelectedPrinter(getActivity(), writer.getImage(), false);
    }

}
