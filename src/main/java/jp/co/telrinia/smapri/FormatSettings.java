/*
 * Abstract base for format items that hold settings and turn them into Command arrays. Subclasses
 * implement getCommands, which takes two int arguments, applyYSpecified and cutYSpecified. The
 * constructor only forwards the file data and both finders to FormatItem.
 */
package jp.co.telrinia.smapri;

/**
 * 各種設定を保持する抽象フォーマットアイテムクラス
 */
abstract class FormatSettings extends FormatItem {
    private static final long serialVersionUID = 1427262541362640802L;

    /**
     * コンストラクタ
     * @param fileData ファイルデータオブジェクト
     * @param formatFinder フォーマットアイテム検索オブジェクト
     * @param projectFinder プロジェクトアイテム検索オブジェクト
     */
    FormatSettings( final FileData fileData ,
                    final FormatItemFinder formatFinder ,
                    final ProjectItemFinder projectFinder
                  ) {
        // 親クラスの処理を実行する
        super( fileData , formatFinder , projectFinder );
    }

    /**
     * このオブジェクトが保持するコマンドの配列を取得する
     * @return コマンドの配列
     */
    public abstract Command[ ] getCommands( final int applyYSpecified ,
                                            final int cutYSpecified
                                          ) ;

}
