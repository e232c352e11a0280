package org.zalvotix.admin.app

/** Where a piece of hosting is going. Each carries the product it asks a chosen server to install. */
enum class AddKind(
  val id: String,
  val title: String,
  val line: String,
  /** What it uses, stated up front. Null when there is nothing it leans on. */
  val uses: String?,
  val product: Product,
) {
  EVERYTHING(
    "everything",
    "Everything",
    "A full ZalvoTix server: your apps, files and photos in one place.",
    null,
    Product.ZALVOTIX,
  ),
  MAIL(
    "mail",
    "Mail relay",
    "A small public server that sends and receives mail for a server at home.",
    "Uses LibrePost",
    Product.LIBREPOST,
  ),
  BACKUPS(
    "backups",
    "Backups",
    "A safe place to keep copies of your other servers.",
    "Uses LibreBackup",
    Product.BACKUP,
  );

  /**
   * True for every kind but EVERYTHING. A new kind is linked unless this line is changed.
   */
  val linked: Boolean get() = this != EVERYTHING
}
